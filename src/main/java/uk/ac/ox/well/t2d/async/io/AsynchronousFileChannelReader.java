package uk.ac.ox.well.t2d.async.io;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Formatter;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Reads a whole file or a FileSection into pooled ByteBuffers, handing on one buffer per completed
 * asynchronous read.
 */
public class AsynchronousFileChannelReader
extends AbstractConveyor<AsynchronousFileChannelReader.FileChannelContext, Object, ByteBuffer>
implements BufferConfigurable {

	/**
	 * The options for opening a file read only
	 */
	public static Set<StandardOpenOption> READ_ONLY = Collections.unmodifiableSet(EnumSet.of(StandardOpenOption.READ));
	
	public AsynchronousFileChannelReader () {
		super();
		// use the default ByteBufferFactory to manage the ByteBuffers
		setPayloadManager( new ByteBufferFactory() );
	}
	
	public ByteBufferFactory getPayloadFactory () {
		return (ByteBufferFactory) payloadManager;
	}
	
	/**
	 * Create a new FileChannelContext.
	 */
	@Override
	protected FileChannelContext newContext() {
		return new FileChannelContext();
	}

	/**
	 * Change the buffer capacity.
	 * @param bufferCapacity the new buffer capacity
	 */
	public void setBufferCapacity(int bufferCapacity) {
		getPayloadFactory().setCapacity(bufferCapacity);
	}
	
	/**
	 * A FileChannelContext wraps a AsynchronousFileChannel and manages its lifecycle.
	 * The CompletionHandler context knows how to initialize and close the open channel
	 */
	public class FileChannelContext
	extends ProcessingContext<Object, ByteBuffer>
	implements CompletionHandler<Integer, Command<Path>> {

		Path path = null;
		long start = 0;
		long end = 0;
		long position = 0;
		AsynchronousFileChannel channel = null;
		
		/**
		 * Accepts a String, File, Path or FileSection. Strings and Files are turned into a Path
		 * first. A plain Path means the whole file: start 0, end equal to its size.
		 */
		protected void initialize() throws Exception {
			// test the Class definition for the input object
			Object payload = this.getPayloadIn().getPayload();
			if (null == payload) {
				throw new NullPointerException ("Not expecting a Null Payload. Expecting a String, File, Path or FileSection");
			} else {
				// found an actual payload.
				if (payload instanceof File) {
					File f = (File) payload;
					payload = f.toPath();
				} else if (payload instanceof String) {
					String pathString = (String) payload;
					payload = Paths.get(pathString);
				}
				// payload is now either a Path or a FileSection
				if (payload instanceof Path) {
					this.path = (Path) payload;
					this.start = 0;
					this.end = Files.size(this.path);
				} else if (payload instanceof FileSection) {
					FileSection fs = (FileSection) payload;
					this.path = fs.getPath();
					this.start = fs.getStart();
					this.end = fs.getEnd();
				} else {
					throw new ClassCastException("Expecting a String, File, Path or FileSection. Found: "+payload.getClass());
				}
			}
			// check validity of the start/end
			long length = Files.size(this.path);
			// The section must lie inside the current file. For a 100-byte file, end 100 is
			// accepted and end 101 throws.
			if (this.start >= 0 && end <= length) {
				// validation success open the asynchronous channel 
				channel = AsynchronousFileChannel.open (this.path, READ_ONLY, AsynchronousFileChannelReader.this.getExecutorService ());
				// Reading begins at the section start, not at 0.
				position = start;				
			} else {
				throw new FileSectionOutOfBoundsException (length, this.path, this.start, this.end);
			}
		}
		
		/**
		 * The read is asynchronous, so nothing is complete yet. The outcome is reported later
		 * through completed, with this context as handler and no attachment.
		 */
		public ProcessingResult process () throws Exception {
			channel.read(getPayloadOut().getPayload(), position, null, this);			
			return ProcessingResult.NEITHER_COMPLETE;
		}

		@Override
		public void completed(Integer result, Command<Path> cmd) {
			ProcessingResult pr = ProcessingResult.OUTPUT_COMPLETE;
			// The offset after this read; end is exclusive, so reaching end exactly means the
			// section is done. For result -1 this value is not used, because the first branch
			// wins.
			long currentPosition = position+result;						
			if (-1==result || end == currentPosition) {
				// this is the end of the stream
				pr = ProcessingResult.BOTH_COMPLETE;
			} else if (currentPosition > end) {
				// over-ran the end.
				// trim the buffer back to the end of the section.
				pr = ProcessingResult.BOTH_COMPLETE;
				int overhang = (int) (currentPosition - end);
				ByteBuffer bb = getPayloadOut().getPayload();
				bb.limit( bb.position() - overhang );
			} else {
				// accumulate the position
				position = currentPosition;
			}
			// Flip so that the consumer sees the bytes just read, from 0 up to the fill point.
			getPayloadOut().getPayload().flip();
			AsynchronousFileChannelReader.this.processingCompleted (pr, this);			
		}

		@Override
		public void failed(Throwable exc, Command<Path> cmd) {
			AsynchronousFileChannelReader.this.processingFailed (this, exc);
		}

		/**
		 * Closes the channel once the contract is done with, whether the file was read to its end or failed.
		 */
		@Override
		public void clear() {
			// The channel is nulled after closing, so a second clear does nothing.
			super.clear();
			if (null != channel) {
				try {
					channel.close();
				} catch (IOException ioe) {
					// nothing was written to it, so nothing is lost
				}
				channel = null;
			}
		}
	}
	
	/**
	 * A FileSection records the Path for the file, and then the start and end of the section within
	 */
	public static class FileSection {
		private Path path;
		private long start;
		private long end;
		public long getStart() { 
			return start; 
		}
		public FileSection setStart(long start) { 
			this.start = start; 
			return this;
		}
		public long getEnd() { 
			return end; 
		}
		public FileSection setEnd(long end) { 
			this.end = end; 
			return this;
		}
		public Path getPath() { 
			return path; 
		}
		public FileSection setPath(Path path) { 
			this.path = path;
			return this;
		}
		public String toString () {
	        // %,d prints offsets with grouping separators.
	        Formatter f = new Formatter();
			f.format ("FileSection: Path '%s', Start %,d, End %,d",
					path, start, end);
			return f.toString();
		}
	}
	
	/**
	 * The message is built on demand from the stored bounds and the actual file length.
	 */
	public static class FileSectionOutOfBoundsException extends Exception {
		long actualLength;
		Path path;
		long start;
		long end;
		public FileSectionOutOfBoundsException(long actualLength, Path path, long start, long end) {
			this.actualLength = actualLength;
			this.path = path;
			this.start = start;
			this.end = end;
		}
		@Override
		public String getMessage () {
	        Formatter f = new Formatter();
			f.format ("Required FileSection with Path '%s', Start %,d, End %,d is out of bounds. Found file with actual length %,d.",
					path, start, end, actualLength);
			return f.toString();
		}
	}
}
