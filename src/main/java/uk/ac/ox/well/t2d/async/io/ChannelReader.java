/*
 * Conveyor stage that reads a blocking ReadableByteChannel into ByteBuffers supplied by a
 * ByteBufferFactory. Each process call clears the output buffer, performs one read, and flips the
 * buffer for the consumer. It returns OUTPUT_COMPLETE while data continues and BOTH_COMPLETE at
 * end of stream after closing the channel. After recording an error on the contract, it returns
 * FAILURE.
 */
package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ChannelReader
extends AbstractConveyor<ChannelReader.ChannelReaderContext, ReadableByteChannel, ByteBuffer> {
	
	public ChannelReader() {
		super();
		// use the default ByteBufferFactory to manage the ByteBuffers
		setPayloadManager( new ByteBufferFactory() );
	}
	
	@Override
	protected ChannelReaderContext newContext() {
		return new ChannelReaderContext();
	}
	
	protected class ChannelReaderContext
	extends ProcessingContext<ReadableByteChannel, ByteBuffer> {
		
		public void commence() {
			// no implementation.
		}
		
		public ProcessingResult process() throws Exception {
			return process (this, this.getContract(),
					this.getPayloadIn().getPayload(),
					this.getPayloadOut().getPayload(),
					this.isEndOfContract());
		}
		
		public void close() {
			// no implementation.
		}
				
		/**
		 * A read that returns 0 bytes still yields OUTPUT_COMPLETE with an empty buffer whose
		 * limit is 0.
		 */
		public ProcessingResult process (ProcessingContext cxt, Contract c, ReadableByteChannel channel, ByteBuffer buffer, boolean endOfInput) {
	        try {
	            buffer.clear();
	            int bytesRead = channel.read (buffer);
	            // On -1 nothing was transferred, so the flipped final buffer is empty.
	            if (-1 == bytesRead) {
	            	try {
	            		channel.close ();
	            	} catch (IOException ioe) {
	            		c.fail ( ioe );
	            		return ProcessingResult.FAILURE;
	            	}
	            	buffer.flip();
	            	return ProcessingResult.BOTH_COMPLETE;
	            } else {
	                buffer.flip();
	                return ProcessingResult.OUTPUT_COMPLETE;
	            }
	        } catch (ClosedChannelException cce) {
	            c.fail (cce);
	            return ProcessingResult.FAILURE;
	        } catch (IOException e) {
	        	// A close failure is swallowed so that the original read error is the one reported
	        	// to the contract.
	        	try {
	        		channel.close();
	        	} catch (IOException ioe) {
	        		// ignore close exception
	        	}
	            c.fail (e);
	        	return ProcessingResult.FAILURE;
	        }
		}
	}
}
