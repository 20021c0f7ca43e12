package com.syrerio.xtela.crawler.util;

import com.syrerio.xtela.crawler.common.models.QualifiedURL;

/**
 * Supports stack or queue functionality.
 * Implements Cleanable to make the contents of this structure to be downsized to its contents after
 * becoming empty - thus ensuring heap memory is reclaimed when it is no longer needed.
 */
public class URLStackQueue implements Cleanable
{
	private QualifiedURL[] values;
	private int frontGrowthConst = DEFAULT_FRONT_GROWTH_CONSTANT;
	private int backGrowthConst = DEFAULT_BACK_GROWTH_CONSTANT;
	/**
	 * Starts with 16 free slots ahead of front and 64 behind. Empty means back == front-1, i.e.
	 * front 16 and back 15.
	 */
	private int front = frontGrowthConst;
	private int back = front-1;
	private int allocated;
	private int size;

	public static final int DEFAULT_FRONT_GROWTH_CONSTANT = 16;
	public static final int DEFAULT_BACK_GROWTH_CONSTANT = 64;


	public URLStackQueue() {
		// 16 + 64 = 80 slots.
		values = new QualifiedURL[frontGrowthConst+backGrowthConst];
		allocated = values.length;
		size = 0;
	}

	/**
	 * Returns the first QualifiedURL
	 * @return QualifiedURL the first object in the Stack/Queue
	 */
	public QualifiedURL peekFront() {
		QualifiedURL workingQualifiedURL = null;

		// target is available
		if (front >= 0 && front <= back) {
			workingQualifiedURL = (QualifiedURL)values[front];
		}

		return workingQualifiedURL;
	}

	/**
	 * Returns the last QualifiedURL
	 * @return QualifiedURL the last object in the Stack/Queue
	 */
	public QualifiedURL peekEnd() {
		QualifiedURL workingQualifiedURL = null;

		// target is available
		if (back >= front && back < values.length) {
			workingQualifiedURL = (QualifiedURL)values[back];
		}

		return workingQualifiedURL;
	}

	/**
	 * Stack push to the front of the queue
	 * @param url QualifiedURL object to push
	 * @return boolean success of operation
	 */
	public boolean push(QualifiedURL url) {
		boolean wasSuccessful = false;
		// grow the front of the array when no free slot is left before the first element
		if ((front <= 0 && expand()) || front > 0) {
			front--;
			size++;
			values[front] = url;
			wasSuccessful = true;
		}
		return wasSuccessful;
	}

	/**
	 * Stack pop from the front of the queue
	 * @return QualifiedURL popped QualifiedURL
	 */
	public QualifiedURL pop() {
		// Both pop and dequeue take from the front, so push with pop acts as a stack and queue
		// with dequeue acts as FIFO.
		return this.dequeue();
	}

	/**
	 * Queue object
	 * @param url QualifiedURL to queue
	 */
	public boolean queue(QualifiedURL url) {
		boolean wasSuccessful = false;
		// The back end grows the same way when back reaches the last slot, and returns false if
		// growing fails.
		if ((back >= allocated-1 && expand()) || back < allocated-1) {
			back++;
			size++;
			values[back] = url;
			wasSuccessful = true;
		}
		return wasSuccessful;
	}

	/**
	 * Queue dequeue
	 * @return QualifiedURL the next object in the queue
	 */
	public QualifiedURL dequeue() {
		QualifiedURL url = this.peekFront();
		if ( url != null) {
			// Clears the slot so the array no longer holds the removed object.
			values[front] = null;
			front++;
			size--;
		}
		return url;
	}

	/**
	 * Returns the size of the Queue
	 * @return int size of the Queue
	 */
	public int size() {
		return size;
	}

	/**
	 * This method downsizes the heap memory in use by the QualifiedURL objects.  If cleanup could
	 * not be performed for any reason, then the Queue is left untouched -- that is the memory holding
	 * its objects is not impacted.
	 * @return boolean success of operation
	 */
	public synchronized boolean cleanup() {
		boolean wasSuccessful = true;

		// ensure enough memory has been allocated behind the Stack/Queue to hold growth
		if (front > frontGrowthConst || (allocated-back) > backGrowthConst) {
			wasSuccessful = sizeMemory(frontGrowthConst,frontGrowthConst+size-1,frontGrowthConst+size+backGrowthConst);
		}

		return wasSuccessful;
	}

	public String toString () {
		StringBuffer strings = new StringBuffer();
		strings.append("[ size="+size);
		for (int i =front; i<= back; i++) {
			strings.append(" ["+i+"] ");
			strings.append((values[i]).getUrl());
		}
		strings.append(" ]");
		return strings.toString();
	}

	/**
	 * Grows the array at the front and/or the back, depending on which end has run out of room,
	 * and resizes the memory accordingly.
	 * @return boolean success of operation
	 */
	private synchronized boolean expand() {
		// does the current array need to grow based upon the needs of this queue
		int startingFront = front;
		int startingBack = back;
		int startingAllocation = allocated;
		// Example: front 0, back 79 and 80 slots with both ends full give 160 slots, front 16 and
		// back 95.
		if (front <= 0) {
			startingAllocation += frontGrowthConst;
			startingFront += frontGrowthConst;
			startingBack += frontGrowthConst;
		}
		if (back >= (allocated - 1)) {
			startingAllocation += backGrowthConst;
		}

		return sizeMemory(startingFront, startingBack, startingAllocation);
	}


	/**
	 * This method resizes memory.  It performs all of the operations to resize everything as a single unit.
	 * If an exception occurs then none of the resize values are used.
	 * It is intended for internal use and does not perform any validation of its inputs.
	 * @param newFront the new position of the front of the Queue
	 * @param newBack the new position of the back of the Queue
	 * @param allocation the size to allocate for the QualifiedURL Array
	 * @return boolean success of operation
	 */
	private boolean sizeMemory(int newFront, int newBack, int allocation) {

		boolean wasSuccessful = false;
		QualifiedURL[] newValues = null;

		try {
			// try creating the resources
			newValues = new QualifiedURL[allocation];

			// now try copying the current values into the new array
			System.arraycopy(values, front, newValues, newFront, size);
			// assign the new values
			values = null; values = newValues; newValues = null;
			// Fields change only after allocation and copy succeed, so on OutOfMemoryError the
			// queue keeps its old array and positions.
			allocated = allocation;
			front = newFront;
			back = newBack;
			wasSuccessful = true;
		} catch (OutOfMemoryError e) {
			// the Stack/Queue is left untouched but full
		}
		return wasSuccessful;
	}
}
