/*
 * Turns crawler property-change events into typed messages and fans them out to filters. Filters
 * are added with addFilter. startForwarding opens them and keeps those that opened. propertyChange
 * maps each event name to a flag and a message, and filterMsg hands it to each open filter whose
 * accept is true. stopForwarding closes the filters and allows adding again; canAdd and canForward
 * mark these phases.
 */
package com.syrerio.xtela.crawler.forwarding;

import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

public class DataForwarder implements PropertyChangeListener {

	private Vector theFiltersVector = new Vector();
	/**
	 * Filters that opened at the last startForwarding; null before it.
	 */
	private DataFilter[] theFilters;
	private boolean canAdd = true, canForward = false;

	public void propertyChange(PropertyChangeEvent evt) {
		// Events outside startForwarding and stopForwarding have no opened filters to go to.
		if (!canForward)
			return;
		// Names look like SYSTEM_EVENT: CRAWLING_TRACE_ENTRY gives system CRAWLING, event
		// TRACE_ENTRY and flag CRAWLER_MSG 1 + TRACE 0100 octal = 0101.
		String event = evt.getPropertyName();
		String system = "";
		int level = MsgBase.NO_STATE;
		try {
			// An empty name, or one of only underscores, throws here and leaves system empty.
			system = new StringTokenizer(event, "_").nextToken();
		} catch (NoSuchElementException ex) {
		}
		// Without an underscore, event stays the whole name; the +1 skips the underscore.
		if (event.length() > system.length())
			event = event.substring(system.length() + 1);
		// An unknown system is reported, yet its event is still forwarded with level NO_STATE, so
		// the flag holds only the group bits.
		if (system.equals("CRAWLING"))
			level = MsgBase.CRAWLER_MSG;
		else if (system.equals("PARSING"))
			level = MsgBase.PARSER_MSG;
		else if (system.equals("ADAPTING"))
			level = MsgBase.FORWARDING_MSG;
		else
			filterMsg(MsgBase.FORWARDING_MSG + MsgBase.INFORMATIONAL, manufactureInfo("Homeless SI EVENT!! system="
					+ system));

		// Trace types per event are ENTRY 1, EXIT 2, CTOR 4, INIT 8, STEP 16 and VALUE 32. Data
		// events use the fixed CWL_* flags instead of the level. The cast on getNewValue must fit
		// the event, or a ClassCastException is thrown.
		if (event.equals("INFO"))
			filterMsg(level + MsgBase.INFORMATIONAL, manufactureInfo((String) evt.getNewValue()));
		else if (event.equals("INFO_IMPORTANT"))
			filterMsg(level + MsgBase.INFORMATIONAL, manufactureInfoImportant((String) evt.getNewValue()));
		else if (event.equals("TRACE_ENTRY"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 1));
		else if (event.equals("TRACE_EXIT"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 2));
		else if (event.equals("TRACE_VALUE"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 32));
		else if (event.equals("TRACE_STEP"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 16));
		else if (event.equals("TRACE_CTOR"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 4));
		else if (event.equals("TRACE_INIT"))
			filterMsg(level + MsgBase.TRACE, manufactureTrace((String) evt.getNewValue(), 8));
		else if (event.equals("DEBUG_MESSAGE"))
			filterMsg(level + MsgBase.DEBUG, manufactureDebug((String) evt.getNewValue()));
		else if (event.equals("DEBUG_THROWABLE"))
			filterMsg(level + MsgBase.DEBUG, manufactureDebug((Throwable) evt.getNewValue()));
		else if (event.equals("DATA_RESULT"))
			filterMsg(MsgBase.CWL_NODE_COMPLETION, manufactureCrawlResult((CrawlResult) evt
					.getNewValue()));
		else if (event.equals("DATA_CONSTRAINT"))
			filterMsg(MsgBase.CWL_CONSTRAINT_VIOLATION,
					manufactureConstraintViolation((ConstraintViolation) evt.getNewValue()));
		else if (event.equals("INFO_CONNECT_PROBLEM"))
			filterMsg(MsgBase.CWL_CONNECTION_PROBLEM, manufactureConnectProblem((String) evt
					.getNewValue()));
		else
			filterMsg(MsgBase.FORWARDING_MSG + MsgBase.INFORMATIONAL,
					manufactureInfo("Unknown crawler EVENT!! system=" + system + ", event=" + event));
	}// propertyChange

	/**
	 * Refused, returning false, while a session is running.
	 */
	public synchronized boolean addFilter(DataFilter obj) {
		if (canAdd)
			theFiltersVector.addElement(obj);
		return canAdd;
	}

	public synchronized void removeFilter(DataFilter obj) {
		// Removes every equal element; i-- rechecks the slot the next element shifts into. obj
		// must be non-null.
		for (int i = 0; i < theFiltersVector.size(); i++) {
			if (obj.equals(theFiltersVector.elementAt(i)))
				theFiltersVector.removeElementAt(i--);
		}
	}

	public synchronized void startForwarding() {
		canAdd = false;
		int openNumber = 0;
		// Sized for all filters but filled only up to openNumber, e.g. three filters with the
		// middle one failing leave two.
		DataFilter array[] = new DataFilter[theFiltersVector.size()];
		for (int i = 0; i < theFiltersVector.size(); i++) {
			DataFilter ft = (DataFilter) theFiltersVector.elementAt(i);
			if (ft.openResource()) {
				array[openNumber] = ft;
				openNumber++;
			}
		}// for
		// Trimmed so that filterMsg needs no null checks.
		theFilters = new DataFilter[openNumber];
		for (int i = 0; i < theFilters.length; i++)
			theFilters[i] = array[i];
		// Set last, so propertyChange forwards only to the finished array.
		canForward = true;
	}

	/**
	 * Needs a prior startForwarding, which sets theFilters. canForward drops first, so
	 * propertyChange stops forwarding before the filters close.
	 */
	public synchronized void stopForwarding() {
		canForward = false;
		for (int i = 0; i < theFilters.length; i++)
			theFilters[i].closeResource();
		canAdd = true;
	}

	/**
	 * The overload is chosen by the message's static type; filterMsg is not synchronized and
	 * forwards whenever theFilters is set.
	 */
	public void filterMsg(int flag, InfoMsg msg) {
		for (int ix = 0; ix < theFilters.length; ix++) {
			if (theFilters[ix].accept(flag))
				theFilters[ix].handle(flag, msg);
		}// for
	}// filterMsg

	public void filterMsg(int flag, DebugMsg msg) {
		for (int ix = 0; ix < theFilters.length; ix++) {
			if (theFilters[ix].accept(flag))
				theFilters[ix].handle(flag, msg);
		}// for
	}// filterMsg

	public void filterMsg(int flag, TraceMsg msg) {
		for (int ix = 0; ix < theFilters.length; ix++) {
			if (theFilters[ix].accept(flag))
				theFilters[ix].handle(flag, msg);
		}// for
	}// filterMsg

	public void filterMsg(int flag, DataMsg msg) {
		for (int ix = 0; ix < theFilters.length; ix++) {
			if (theFilters[ix].accept(flag))
				theFilters[ix].handle(flag, msg);
		}// for
	}// filterMsg

	// manufacturing methods...
	private DataMsg manufactureCrawlResult(CrawlResult cResult) {
		DataMsg msg = new DataMsg();
		msg.setType(DataMsg.RESULT);
		msg.setCrawlResult(cResult);
		return msg;
	}// manufactureCrawlResult

	private DataMsg manufactureConstraintViolation(ConstraintViolation cViolation) {
		DataMsg msg = new DataMsg();
		msg.setType(DataMsg.VIOLATION);
		msg.setConstraintViolation(cViolation);
		return msg;
	}// manufactureConstraintViolation

	/**
	 * Info type 1 is plain and 2 important; connection problems use CWL_CONNECTION_PROBLEM as
	 * their type, which CompressedReportLogger checks.
	 */
	private InfoMsg manufactureInfo(String infoMsg) {
		InfoMsg msg = new InfoMsg();
		msg.setMessage(infoMsg);
		msg.setType(1);
		return msg;
	}

	private InfoMsg manufactureInfoImportant(String infoMsg) {
		InfoMsg msg = new InfoMsg();
		msg.setMessage(infoMsg);
		msg.setType(2);
		return msg;
	}

	/**
	 * Debug type 2 marks text, 1 a throwable.
	 */
	private DebugMsg manufactureDebug(String debugMsg) {
		DebugMsg msg = new DebugMsg();
		msg.setMessage(debugMsg);
		msg.setType(2);
		return msg;
	}

	private DebugMsg manufactureDebug(Throwable debugThrowable) {
		DebugMsg msg = new DebugMsg();
		msg.setThrowable(debugThrowable);
		msg.setType(1);
		return msg;
	}

	private TraceMsg manufactureTrace(String traceMsg, int traceType) {
		TraceMsg msg = new TraceMsg();
		msg.setMessage(traceMsg);
		msg.setType(traceType);
		return msg;
	}

	private InfoMsg manufactureConnectProblem(String infoMsg) {
		InfoMsg msg = new InfoMsg();
		msg.setMessage(infoMsg);
		msg.setType(MsgBase.CWL_CONNECTION_PROBLEM);
		return msg;
	}

}// end class
