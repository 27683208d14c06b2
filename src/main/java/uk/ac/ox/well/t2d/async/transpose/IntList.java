/*
 * A growable list of primitive ints. It is backed by an array that doubles when full, and its
 * contents are read by index, copied out with toArray, or walked in order by an iterator over the
 * first size entries.
 */
package uk.ac.ox.well.t2d.async.transpose;

import java.util.Arrays;

public class IntList {
	private int[] array;
	private int size;
	
	/** Constructor. Initial size default 100 **/
	public IntList() {
		this(100);
	}
	
	/** Constructor **/
	public IntList(int capacity) {
		array = new int[capacity];
		size = 0;
	}
	
	public int size() {
		return size;
	}
	
	public int capacity() {
		return array.length;
	}
	
	/**
	 * Only the count is reset, so old values stay in the array beyond size and are overwritten by
	 * later adds.
	 */
	public void clear() {
		size=0;
	}
	
	public void add(int i) {
		array[size] = i;
		size++;
		// The array grows as soon as its last slot is filled, so the next add always has room;
		// with the default of 100, the 100th add grows it to 200.
		if(size >= array.length) {
			grow();
		}
	}
	
	public int[] toArray() {
		return Arrays.copyOf(array, size);
	}
	
	public int get(int idx) {
		return array[idx];
	}
	
	public IntIterator iterator() {
		return new IntIterator();
	}
	
	public class IntIterator {
		int i = -1;
		public boolean hasNext() {
			return (i + 1) < IntList.this.size();
		}
		public int next() {
			i++;
			return IntList.this.array[i];
		}
	}
	
	/** override to change growth policy */
	protected void grow() {
		int newSize = array.length;
		newSize *= 2;
		array = Arrays.copyOf(array, newSize);
	}
}
