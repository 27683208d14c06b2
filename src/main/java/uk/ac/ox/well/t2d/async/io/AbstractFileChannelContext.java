/*
 * Wraps an AsynchronousFileChannel for subclasses that supply the open options, the executor, the
 * actual read or write call, and the completion and cancellation callbacks. initialize opens the
 * channel once, then resets the file position and the shared attachment. performChannelOperation
 * loads the command and bucket into that attachment and passes the bucket's buffer and the current
 * position to the subclass. The context is its own completion handler: it advances the position on
 * success and routes failures to processingCancelled.
 */
package uk.ac.ox.well.t2d.async.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.CompletionHandler;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;

public abstract class AbstractFileChannelContext<PI>
implements CompletionHandler<Integer, AbstractFileChannelContext<PI>.Attachment> {

	/**
	 * Byte offset in the file for the next operation; it is set to 0 when the channel opens and
	 * grows only in completed.
	 */
	protected int position = 0;
	protected AsynchronousFileChannel channel = null;
	/**
	 * One attachment is reused for every operation, so starting a second operation before the
	 * first completes would overwrite the command and bucket that the first operation's callbacks
	 * read.
	 */
	protected Attachment attachment = new Attachment();

	protected abstract Set<StandardOpenOption> getOpenOptions();
	protected abstract ExecutorService getExecutorService();
	protected abstract void performChannelOperation (ByteBuffer bb, int position, Attachment att);
	protected abstract void processingCompleted (Command<PI> command, Bucket<ByteBuffer> bucket, boolean EOF); 
	protected abstract void processingCancelled (Command<PI> command, Bucket<ByteBuffer> bucket, Throwable t, String msg); 
	
	/**
	 * @return the asynchronous file channel, or null depending on the lifecycle.
	 */
	protected AsynchronousFileChannel getChannel() {
		return channel;
	}
	
	/**
	 * Does nothing while a channel is already open, so a repeated call keeps the current position
	 * and attachment.
	 */
	protected void initialize (Path path) throws IOException {
		if (null == channel) {
			// channel is not open
			// open and manage the asynchronous file channel.
			channel = AsynchronousFileChannel.open (path, getOpenOptions(), getExecutorService());
			position = 0;
			attachment.clear();
		}
	}
	
	public void performChannelOperation (Command<PI> command, Bucket<ByteBuffer> bucket) {
		// re-cycle the attachment allocated within this context
		attachment.setBucket(bucket);
		attachment.setCommand(command);
		// perform the channel operation
		performChannelOperation (bucket.getPayload(), position, attachment);
	}
	
	/**
	 * result is the count of bytes transferred, or -1 when a read hits end of stream; in that case
	 * the position stays unchanged.
	 */
	public void completed (Integer result, Attachment s) {
		boolean EOF = false;
		if (-1==result) {
			// end of stream.
			EOF = true;
		} else {
			// increment position in file
			position+=result;
		}
	}

	public void failed (Throwable t, Attachment s) {
		processingCancelled (s.getCommand(), s.getBucket(), t, "Failed to execute asynchronous file operation");
	}
	
	/**
	 * This is an inner class, so PI is the enclosing context's type parameter.
	 */
	public class Attachment {
		private Command<PI> command;
		private Bucket<ByteBuffer> bucket;

		public void clear() {
			command = null;
			bucket = null;
		}
		public Command<PI> getCommand() {
			return command;
		}
		public void setCommand(Command<PI> command) {
			this.command = command;
		}
		public Bucket<ByteBuffer> getBucket() {
			return bucket;
		}
		public void setBucket(Bucket<ByteBuffer> bucket) {
			this.bucket = bucket;
		}
	}

}
