/*
 * Keeps integer keys and QualifiedURL values in parallel arrays and orders them by key so the
 * smallest key sits at index 0, where dequeue and peekTopWeight read it. queue appends at the end
 * and swaps the entry up toward index 0. dequeue moves the last entry into slot 0 and heapify
 * sifts it down. Both arrays grow together in steps of growth once size passes allocated.
 */
package com.syrerio.xtela.crawler.util;

import com.syrerio.xtela.crawler.common.models.QualifiedURL;

/**
 * Min-heap of QualifiedURLs keyed by integer weight.
 */
public class URLPriorityQueue
{
	private int[] keys;
	private QualifiedURL[] values;
	private int size;
	private int allocated;
	private int growth;

	private static final int DEFAULT_GROWTH_RATE = 15;

	public URLPriorityQueue() {
		size = 0;
		growth=DEFAULT_GROWTH_RATE;
		allocated=growth;
		keys = new int[allocated];
		values = new QualifiedURL[allocated];
	}

	public URLPriorityQueue
		(int[] initialKeys, QualifiedURL[] initialValues)
	{
		// When the array lengths differ, the input is dropped and an empty queue with the default
		// allocation is built instead.
		if ( initialKeys.length != initialValues.length ) {
			size = 0;
			growth=DEFAULT_GROWTH_RATE;
			allocated=growth;
			keys = new int[allocated];
			values = new QualifiedURL[allocated];
			return;
		}
		growth=DEFAULT_GROWTH_RATE;
		size = initialKeys.length;
		// Leaves growth spare slots beyond the initial entries, e.g. 10 entries allocate 25.
		allocated=size+growth;
		keys = new int[allocated];
		values = new QualifiedURL[allocated];

		System.arraycopy(initialKeys, 0, keys, 0, size);
		System.arraycopy(initialValues, 0, values, 0, size);

		// Sifts down from about the midpoint back to index 0, so lower entries are ordered before
		// their parents are visited.
		for ( int i = size >>> 1; i >= 0; --i )
		{
			heapify(i);
		}
	}

	public QualifiedURL dequeue() {
		QualifiedURL result = null;
		if(size()>0 ) {
			QualifiedURL url = values[0];
			// Decrementing first makes keys[size] the last live entry, which takes the root's
			// place before heapify sifts it down.
			--size;
			keys[0] = keys[size];
			values[0] = values[size];
			heapify(0);
			result = url;
		}
		return result;
	}

	public int peekTopWeight () {
		// -1 stands for an empty queue.
		int result = -1;
		if(size()>0 ) {
			result = keys[0];
		}
		return result;
	}

	public void queue(int key, QualifiedURL value)
	{
		insert(key,value);
	}

	private void insert
		(int key, QualifiedURL url)
	{
		// size grows before the capacity check so that expand sees the new count; pos is the new
		// last slot.
		int pos = size++;

		if ( size > allocated ) {

			try {
				expand();
			} catch ( OutOfMemoryError e) {
				System.err.println("Out Of Memory - size="+size);
				throw e;
			}
		}

		keys[pos] = key;
		values[pos] = url;

		// At index 0, parent(0) is 0, so the comparison is false and the loop ends.
		while ( pos >= 0 && keys[pos] < keys[parent(pos)] )
		{
			swap(pos,parent(pos));
			pos = parent(pos);
		}
	}

	private void heapify(int index) {
		int left = left(index);
		int right = right(index);

		int smallest;

		if ( left < size && keys[left] < keys[index] )
		{
			smallest = left;
		} else {
			smallest = index;
		}

		if ( (right < size) && (keys[right] < keys[smallest]) )
		{
			smallest = right;
		}

		if( smallest != index )
		{
			swap(index,smallest);
			heapify(smallest);
		}
	}

	private void swap
		(int to, int from)
	{
		int tempKey = keys[to];
		QualifiedURL tempUrl = values[to];
		keys[to] = keys[from];
		keys[from] = tempKey;
		values[to] = values[from];
		values[from] = tempUrl;
	}

	private void expand() {
		// does the current array need to grow based upon the needs of this queue
		int currentSize = allocated;
		// From insert this adds one step, e.g. 15 to 30.
		while (allocated < size ) {
			allocated += growth;
		}

		int[] newKeys = new int[allocated];
		QualifiedURL[] newValues = new QualifiedURL[allocated];
		System.arraycopy(keys, 0, newKeys, 0, currentSize);
		System.arraycopy(values, 0, newValues, 0, currentSize);
		keys = null; keys = newKeys; newKeys = null;
		values = null; values = newValues; newValues = null;
	}

	private final static int parent(int n)
	{
		return n >>> 1;
	}

	private final static int left(int n)
	{
		return (n << 1);
	}

	private final static int right(int n)
	{
		return (n << 1) + 1;
	}

	public final int size() {
		return size;
	}
}
