package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Re-chunks a byte stream: it copies input buffers of any size into output buffers of the
 * factory's capacity.
 */
public class ByteBufferCopier
extends AbstractConveyor<ByteBufferCopier.Context, ByteBuffer, ByteBuffer>
implements BufferConfigurable {

	public ByteBufferCopier () {
		super();
		setPayloadManager ( new ByteBufferFactory() );
	}

	public ByteBufferFactory getPayloadFactory () {
		return (ByteBufferFactory) payloadManager;
	}

	/**
	 * Change the buffer capacity.
	 * @param bufferCapacity the new buffer capacity
	 */
	public void setBufferCapacity(int bufferCapacity) {
		getPayloadFactory().setCapacity(bufferCapacity);
	}

	/**
	 * Set the buffer allocation doing: <em>ByteBuffer.allocate(getCapacity())</em> - if set to false,
	 * or <em>ByteBuffer.allocateDirect(getCapacity())</em> - if set to true.
	 * 
	 * @param allocateDirect sets the allocate direct flag for the underlying ByteBufferFactory.
	 */
	public ByteBufferCopier setAllocateDirect(boolean allocateDirect) {
		getPayloadFactory().setAllocateDirect(allocateDirect);
		return this;
	}
	
	@Override
	protected Context newContext() {
		return new Context ();
	}

	/**
	 * Context will move bytes from pi to po.
	 */
	protected class Context
	extends ProcessingContext<ByteBuffer, ByteBuffer>  {
		
		/**
		 * Counts the bytes copied across all calls for one contract and is reset by clear.
		 */
		long counter = 0;
				
		public Context () { }
		
		@Override
		/**
		 * Clear the context before it is returned to the processor's queue.
		 */
		public void clear() {
			super.clear();
			counter = 0;
		}
		
		@Override
		/**
		 * Move bytes from pi to po.
		 */
		public ProcessingResult process(ByteBuffer pi, ByteBuffer po, boolean endOfContract) throws Exception {
			// Copies until either the input is drained or the output is full.
			while (pi.hasRemaining() && po.hasRemaining()) {
				po.put( pi.get() );
				counter++;
			}
			// The output is handed on only when it is full, or when the input is drained at the
			// end of the contract. A partly filled output stays unflipped and is filled further by
			// the next input. For example, with a capacity of 20000 and a 30000-byte input, the
			// first pass returns OUTPUT_COMPLETE and the remaining 10000 bytes go into the next
			// buffer.
			if ( !pi.hasRemaining() && (!po.hasRemaining() || endOfContract)) {
				// end-of-input, set limit and complete
				po.flip();
				return ProcessingResult.BOTH_COMPLETE;
			} else if (!pi.hasRemaining()) {
				// out of data in this chunk
				return ProcessingResult.INPUT_COMPLETE;
			} else {
				// output buffer is full, but more data remains.
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
		}
	}
}
