/*
 * PayloadManager that creates heap CharBuffers of a set capacity, 20000 chars by default.
 * Resetting a buffer clears it for reuse, and closing one does nothing.
 */
package uk.ac.ox.well.t2d.async.io;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

public class CharBufferFactory
extends PayloadManager<CharBuffer> {
	protected int capacity;
	
	public CharBufferFactory(int capacity) {
		this.capacity = capacity;
	}
	
	public CharBufferFactory() {
		this (20000);
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * Only buffers created later by newPayload use the new capacity; buffers already handed out
	 * keep their size.
	 */
	public void setCapacity(int capacity) {
		if (capacity <= 0) {
			throw new RuntimeException("Byte Capacity cannot be zero. Found: "+capacity);
		}
		this.capacity = capacity;
	}

	@Override
	public CharBuffer newPayload() {
		return CharBuffer.allocate( getCapacity() );
	}

	@Override
	public CharBuffer resetPayload(CharBuffer p) {
		// clear sets the position to 0 and the limit to the capacity without erasing the old
		// characters.
		p.clear();
		return p;
	}

	@Override
	public void closePayload(CharBuffer p) {
		// nothing to do.
	}
}
