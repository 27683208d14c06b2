package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.processors.PayloadManager;

/**
 * Pools ByteBuffers of a fixed capacity, 20000 bytes by default, allocated on the heap unless
 * allocateDirect is set.
 */
public class ByteBufferFactory
extends PayloadManager<ByteBuffer> {
	/**
	 * Should ByteBuffers be allocated as native OS resource (direct)
	 * or in the JVM's memory space? Default is false.
	 */
	protected boolean allocateDirect = false;
	
	/**
	 * The capacity for ByteBuffers managed by this factory.
	 */
	protected int byteCapacity = 8 * 2500;
	
	public ByteBufferFactory () {
		super();
	}
	
	public boolean isAllocateDirect() {
		return allocateDirect;
	}

	/**
	 * Set the buffer allocation doing: <em>ByteBuffer.allocate(getCapacity())</em> - if set to false,
	 * or <em>ByteBuffer.allocateDirect(getCapacity())</em> - if set to true.
	 * 
	 * @param allocateDirect user-supplied flag determines whether buffer is allocated directly in native memory.
	 */
	public void setAllocateDirect(boolean allocateDirect) {
		this.allocateDirect = allocateDirect;
	}

	/**
	 * Get the Byte Capacity of the Payload to be managed.
	 */
	public int getCapacity() {
		return byteCapacity;
	}

	/**
	 * Set value for Capacity. Must be > 0.
	 */
	public void setCapacity(int capacity) {
		// Zero and negative capacities are both rejected. The new value applies only to buffers
		// allocated afterwards.
		if (capacity <= 0) {
			throw new RuntimeException("Byte Capacity cannot be zero. Found: "+capacity);
		}
		this.byteCapacity = capacity;
	}

	@Override
	public ByteBuffer newPayload() {
		if (isAllocateDirect()) {
			return ByteBuffer.allocateDirect( getCapacity() );
		} else {
			return ByteBuffer.allocate( getCapacity() );
		}
	}

	@Override
	public ByteBuffer resetPayload(ByteBuffer p) {
		// clear only resets position and limit, and the old bytes remain in the buffer.
		p.clear();
		return p;
	}

	@Override
	public void closePayload(ByteBuffer p) {
		// nothing to do.
	}
}
