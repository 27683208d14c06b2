package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Writes the incoming buffers of one contract back to back into one file. At the end of the
 * contract it emits the path and the total number of bytes written.
 */
public class AsynchronousFileChannelWriter
extends AbstractConveyor<AsynchronousFileChannelWriter.FileChannelContext, ByteBuffer, AsynchronousFileChannelWriter.FileWriteResult> {

	/**
	 * The default options for creating a file for writing
	 */
	public static final Set<StandardOpenOption> CREATE_OR_WRITE = Collections.unmodifiableSet (EnumSet.of (StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING));
	
	/**
	 * The options used to open the output file
	 */
	protected Set<StandardOpenOption> openOptions = CREATE_OR_WRITE;
	
	/**
	 * Should the file channel be closed following processing?
	 */
	protected boolean closeChannels = true;

	/**
	 * Create a new FileChannelContext.
	 */
	@Override
	protected FileChannelContext newContext() {
		return new FileChannelContext();
	}
	
	/**
	 * Immutable summary of one finished file: where it was written and how many bytes it holds.
	 */
	public static class FileWriteResult {
		private Path path; 
		private long size; 
		
		public FileWriteResult(Path path, long size) {
			super();
			this.path = path;
			this.size = size;
		}
		public Path getPath() {
			return path;
		}
		public long getSize() {
			return size;
		}
		public String toString() {
			return getSize() + " : " + getPath();
		}
	}

	/**
	 * A FileChannelContext wraps a AsynchronousFileChannel and manages its lifecycle.
	 * This processor knows how to initialize properties required to open the channel
	 * and close it safely.
	 */
	protected class FileChannelContext
	extends ProcessingContext<ByteBuffer, FileWriteResult>
	implements CompletionHandler<Integer, Command<ByteBuffer>> {

		long position = 0;
		Path path = null;
		AsynchronousFileChannel channel = null;
		
		public FileChannelContext () {}
		
		@Override
		/**
		 * Clear the context before it is returned to the processor's queue.
		 * This includes safely closing the open AsynchronousFileChannel.
		 */
		public void clear() {
			// When closeChannels is false, the channel reference is dropped without closing,
			// leaving the close to whoever else holds it. A failed close is rethrown unchecked.
			super.clear();
			position = 0;
			path = null;
			if (closeChannels) {
				try {
					channel.close();
				} catch (IOException ioe) {
					throw new RuntimeException (ioe);
				}
			}
			channel = null;
		}
		
		@Override
		protected void initialize() throws Exception {
			// get the output path.
			Object pathObj = getContract().get("IOProperties.OUT_PATH");
			if (null == pathObj) {
				throw new NullPointerException ("Cannot initialize output path, property IOProperties.OUT_PATH not found.");
			} else if (pathObj instanceof Path) {
				this.path = (Path) pathObj;
			} else if (pathObj instanceof String) {
				this.path = IOProperties.toPath(this.getContract(), pathObj.toString());
			} else {
				throw new IllegalArgumentException ("Cannot initialize output path, not expecting an object of class: "+pathObj.getClass());
			}
			// create the parent directories, if required.
			createParentDirectories (this.path);
			// open the channel
			channel = openChannel (this.path);
			// initialize position
			position = 0;
		}
		
		/**
		 * A hook that subclasses can override. It runs before opening because creating the file
		 * does not create missing directories.
		 */
		protected void createParentDirectories (Path path) throws IOException {
			IOProperties.createParentDirectories(path);			
		}
		
		/**
		 * Open the file channel with the appropriate options.
		 */
		protected AsynchronousFileChannel openChannel (Path path) throws IOException {
			return AsynchronousFileChannel.open(path, openOptions, AsynchronousFileChannelWriter.this.getExecutorService());
		}
		
		public ProcessingResult process(ByteBuffer pi, FileWriteResult po, boolean endOfContract) throws Exception {
			// Each write starts at the running offset, so consecutive buffers land one after
			// another in the file.
			channel.write (pi, position, null, this);			
			return ProcessingResult.NEITHER_COMPLETE;
		}

		@Override
		public void completed(Integer result, Command<ByteBuffer> cmd) {
			// At the end of the contract this is the total written. For example, three writes of
			// 20000 bytes give a reported size of 60000.
			position+=result;
			// check whether end-of-input
			if (isEndOfContract()) {
				getPayloadOut().setPayload(new FileWriteResult(path, position));
				AsynchronousFileChannelWriter.this.processingCompleted (ProcessingResult.BOTH_COMPLETE, this);
			} else {
				AsynchronousFileChannelWriter.this.processingCompleted (ProcessingResult.INPUT_COMPLETE, this);				
			}
		}

		@Override
		public void failed(Throwable exc, Command<ByteBuffer> cmd) {
			AsynchronousFileChannelWriter.this.processingFailed (this, exc);
		}
	}
}
