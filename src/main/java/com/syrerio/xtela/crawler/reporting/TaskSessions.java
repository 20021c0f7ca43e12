package com.syrerio.xtela.crawler.reporting;

import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Holds the session tokens of one task and hands them out through an Enumeration whose order
 * follows iteratorStyle.
 */
public class TaskSessions
{
	// setIteratorStyle values
	public static final String DEFAULT = "default";
	public static final String DATE_ASCENDING = "date_ascending";
	public static final String DATE_DESCENDING = "date_descending";

	private String iteratorStyle;
	private Vector sessionTokens;
	private String taskId;
	private String taskName;
	private String taskUrl;

	/**
	 * SessionTokenIterator is an inner class of TaskSessions responsible for vending elements in
	 * its internal vector of SessionTokens in a specified manner.
	 */
	private class SessionTokenIterator implements Enumeration
	{
		SessionToken[] workTokens;
		int[] workTokenMappings;
		int iteratorPointer;

		/**
		 * Priviliged constructor.  Makes a copy of the internal Vector sessionTokens.  Defines
		 * the order and structure of the required mappings.
		 */
		public SessionTokenIterator()
		{
			// make a copy of the sessionTokens
			workTokens = new SessionToken[sessionTokens.size()];
			// The copy is taken when sessions() is called, so tokens added afterwards are not seen
			// by an enumeration already handed out.
			for(int i=0; i<sessionTokens.size(); i++)
			{
				workTokens[i] = (SessionToken)sessionTokens.elementAt(i);
			}

			// cull the mappings for the iterator
			workTokenMappings = cullMappings(workTokens, iteratorStyle);

			// prepare the iterator for first-use
			iteratorPointer = 0;
		}

		/**
		 * Enumerator
		 * @return boolean false if iterator has run out of elements, else true
		 */
		public boolean hasMoreElements()
		{
			// Bounded by the copied array, not by the live vector, so later additions never change
			// the length of this enumeration.
			if(iteratorPointer >= workTokens.length)
				return false;
			else
				return true;
		}

		/**
		 * Enumerator
		 * @return Object the next SessionToken in the pre-defined enumeration
		 */
		public Object nextElement()
		{
			if(!hasMoreElements())
			{
				throw new NoSuchElementException();
			}

			// The mapping holds an index into workTokens; with the default mapping, position i
			// yields token i.
			int mapPos = workTokenMappings[iteratorPointer];
			iteratorPointer++;
			return workTokens[mapPos];
		}
	}

	/**
	 * Privatized constructor.  Enforces use of specified constructor.
	 */
	private TaskSessions()
	{
		// intended for hiding
	}

	/**
	 * Designated constructor.
	 * @param taskId String id of the Task that defines the sessions
	 * @param taskName String name of the Task that defines the sessions
	 * @param taskUrl String original url of the Task
	 */
	public TaskSessions(String taskId, String taskName, String taskUrl)
	{
		this.iteratorStyle = DEFAULT;
		this.sessionTokens = new Vector();
		this.taskId = taskId;
		this.taskName = taskName;
		this.taskUrl = taskUrl;
	}

	/**
	 * Priviliged mutator.  Tells the iterator which style it will follow.
	 * @param iteratorStyle String value of one of the three iteratorStyle values in public static
	 * final.
	 */
	public void setIteratorStyle(String iteratorStyle)
	{
		// The value is not checked here. Any string other than the two date values gets the
		// default order when sessions() is next called, and a null style throws
		// NullPointerException there.
		this.iteratorStyle = iteratorStyle;
	}

	/**
	 * Accessor.  Provides an Enumeration of SessionTokens.  Sessions will be vended in
	 * an order determined by the value of iteratorStyle.
	 */
	public synchronized Enumeration sessions()
	{
		// Each call builds a fresh snapshot and mapping, so several enumerations can be walked
		// independently.
		return new SessionTokenIterator();
	}

	/**
	 * Mutator.  Adds a new SessionToken to the internal set of SessionTokens.
	 */
	public void addSessionToken(SessionToken sessionToken)
	{
		this.sessionTokens.addElement(sessionToken);
	}

	/**
	 * Accessor.  Returns the Task ID.
	 */
	public String getTaskId()
	{
		return taskId;
	}

	/**
	 * Accessor.  Returns the Task Name.
	 */
	public String getTaskName()
	{
		return taskName;
	}

	/**
	 * Returns the starting URL of the Task that defined the session.
	 */
	public String getTaskUrl()
	{
		return taskUrl;
	}

	// private methods

	/**
	 * Cull the mappings for the iterator.  Assume that the style has already been checked
	 * for validity.
	 */
	private int[] cullMappings(SessionToken[] workTokens, String style)
		{
		int[] mappings = new int[workTokens.length];

		// Every style except the two date values, including unknown strings, gets the identity
		// mapping.
		if(!style.equals(DATE_ASCENDING) && !style.equals(DATE_DESCENDING))
			mappings = map_DEFAULT(workTokens);
		else
			mappings = map_DATE(workTokens, style.equals(DATE_ASCENDING));

		return mappings;
		}

	/**
	 * Create a default mapping -- i.e. 0...n
	 */
	private int[] map_DEFAULT(SessionToken[] workTokens)
	{
		int[] mappings = new int[workTokens.length];

		for(int i=0; i<workTokens.length; i++)
		{
			// For example, three tokens give {0, 1, 2}.
			mappings[i] = i;
		}

		return mappings;
	}

	/**
	 * Create a mapping by the sessions' start time -- earliest first when ascending, else
	 * latest first.  Sessions that started together keep their default order.
	 */
	private int[] map_DATE(SessionToken[] workTokens, boolean ascending)
	{
		int[] mappings = map_DEFAULT(workTokens);

		for(int i=1; i<mappings.length; i++)
		{
			int current = mappings[i];
			long start = workTokens[current].getStartTime();
			int j = i;
			while(j > 0 && (ascending ? workTokens[mappings[j-1]].getStartTime() > start
			                          : workTokens[mappings[j-1]].getStartTime() < start))
			{
				mappings[j] = mappings[j-1];
				j--;
			}
			mappings[j] = current;
		}

		return mappings;
	}
}
