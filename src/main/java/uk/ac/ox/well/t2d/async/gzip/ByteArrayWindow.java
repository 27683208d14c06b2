/*
 * Holds the most recently fed bytes in a fixed-length array, newest at index 0; size counts valid
 * bytes up to the array length, count counts every byte ever fed, and getArray returns a copy of
 * the valid, newest-first prefix.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.util.Arrays;

public class ByteArrayWindow {

	protected byte[] array;
	protected int size;
	protected int count;

	public ByteArrayWindow(int length) {
		if(1 > length) {
			throw new RuntimeException();
		}
		array = new byte[length];
	}

	public boolean isFull() {
		return size == array.length;
	}

	public int getSize() {
		return size;
	}

	public int getCount() {
		return count;
	}

	public byte[] getArray() {
		return Arrays.copyOf(array, size);
	}

	public void clear() {
		array = new byte[array.length];
		count = 0;
		size = 0;
	}

	/**
	 * Only the last capacity bytes of the range are fed, since earlier ones would be shifted out
	 * anyway: capacity 4, offset 0, length 10 feeds bytes 6 to 9.
	 */
	public void nextBytes(byte[] bytes, int offset, int length) {
		int capSize = array.length;
		if(capSize > length) {
			capSize = length;
		}
		int end = offset + length;
		int start = end - capSize;
		for(int i = start; i < end; i++) {
			nextByte(bytes[i]);
		}
	}

	public void nextByte(byte b){
		if(1 > array.length) {
			return;
		}

		shuffle();

		array[0] = b;
		if(size < array.length) {
			size++;
		}
		count++;
	}

	public void shuffle() {
		if(2 > array.length) {
			return;
		}

		// Shifts each byte one slot higher, dropping the oldest at the end, to free index 0.
		for(int i = array.length - 2; i >= 0; i--) {
			array[i + 1] = array[i];
		}
	}
}
