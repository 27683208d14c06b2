package uk.ac.ox.well.t2d.async.io;

/**
 * Implemented by processors whose output buffer size can be configured.
 */
public interface BufferConfigurable {
	/**
	 * Change the buffer capacity.
	 * @param bufferCapacity the new buffer capacity
	 */
	public void setBufferCapacity (int bufferCapacity);
	
}
