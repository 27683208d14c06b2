package uk.ac.ox.well.t2d.async.prototype.ver0;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.logging.Level;
import java.util.logging.Logger;

import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.prototype.ver1.ExecutionManager;
import uk.ac.ox.well.t2d.async.prototype.ver1.TaskStatus;

/**
 * This class reads bytes from a {@link java.nio.channels.ReadableByteChannel} into a
 * {@link java.nio.ByteBuffer} intended for the sink.
 */
public abstract class ChannelReaderService {

    /**
     * Read failures are logged here at SEVERE with the exception.
     */
    Logger logger = Logger.getLogger(getClass().getName());

    ReadableByteChannel channel;
    Processor<ByteBuffer> sink;
    ExecutionManager exe;

    public ChannelReaderService(int bufferCount, int bufferCapacity, boolean directBuffer) {
    }

    public void setSink(Processor<ByteBuffer> sink) {
        this.sink = sink;
    }

    public void setExecutionManager(ExecutionManager manager) {
        this.exe = manager;
    }

    public void initialize() {
    }
        
    public void commence() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
        
    //TODO: Implement consume in a fashion similar to file processing instead of setting a channel to be
    //read from file
    
    public void consume(ReadableByteChannel channel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
           
    public void complete() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    

    public void cancel() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
            
    /**
     * Read enough bytes to fill the byte buffer or determine that the stream is exhausted.
     * @param bb the buffer into which bytes are read from channel
     * @return ongoing, if this task has read bytes and if more are available, complete, if the stream is
     * exhausted or if there is an error
     */
    public TaskStatus read(ByteBuffer bb) {
        try {
            // clear sets position to zero and limit to capacity, so each call overwrites what the
            // sink was last given; the sink must be done with this buffer first.
            bb.clear();


            // A read may return zero or fewer bytes than remain; only -1 means the stream is
            // exhausted.
            int bytesRead = channel.read(bb);

            if(-1 == bytesRead) {
                try {
                    channel.close();
                }
                catch(IOException ioe) {
                    //Shouldn't happen
                }
                return TaskStatus.COMPLETE;
            }

            // flip limits the buffer to the bytes just read from position zero; a zero-byte read
            // still returns ONGOING with an empty buffer.
            bb.flip();
            return TaskStatus.ONGOING;
        }
        catch(ClosedChannelException cce) {
            //The channel has been closed asynchronously so we're done here.  No problem.
            return TaskStatus.COMPLETE;
        }
        catch(IOException ioe) {
            // Any other read failure closes the channel and is reported as COMPLETE, the same as
            // end of stream.
            try {
                channel.close();
            }
            catch(IOException ioe2) {
                //Shouldn't happen
            }
            logger.log(Level.SEVERE, "Error in ChannelReaderService ", ioe);
            return TaskStatus.COMPLETE;
        }       
    }

    /**
     * Direct buffers live outside the heap; heap buffers are backed by an array.
     */
    ByteBuffer allocate(int capacity, boolean directBuffer) {
        if(directBuffer) {
            return ByteBuffer.allocateDirect(capacity);
        }
        return ByteBuffer.allocate(capacity);
    }
}
