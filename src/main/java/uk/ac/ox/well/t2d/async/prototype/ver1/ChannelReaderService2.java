package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads bytes from a {@link ReadableByteChannel} into a set of
 * {@link java.nio.ByteBuffer}s intended for the {@link Service} designate as <code>sink</code>.
 */
public class ChannelReaderService2 implements Service<ReadableByteChannel> {

    Logger logger = Logger.getLogger(getClass().getName());

    /**
     * Each reader owns one buffer and one shuttle, both created once in the constructor and
     * reused.
     */
    List<ByteReader> readers = new ArrayList<>();

    ReadableByteChannel channel;
    ExecutionManager exe;
    Service<ByteBuffer> sink;

    public ChannelReaderService2(int bufferCount, int bufferCapacity, boolean directBuffer) {
        // Each reader gets one buffer of bufferCapacity bytes; with bufferCount zero there are no
        // readers at all.
        for(int i=0; i<bufferCount; i++) {
            ByteReader br = newByteReader(bufferCapacity, directBuffer);
            readers.add(br);
        }
    }

     public void setSink(Service<ByteBuffer> sink) {
        this.sink = sink;
    }

    public void setExecutionManager(ExecutionManager manager) {
        this.exe = manager;
    }

    public void initialize() {
    }
        
    @Override
    public void commence() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
        
    //TODO: Implement consume in a fashion similar to file processing instead of setting a channel to be
    //read from file
    
    @Override
    public void consume(ReadableByteChannel channel) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
           
    @Override
    public void complete() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    

    @Override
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
            // clear resets position and limit, so this read overwrites whatever the sink was last
            // handed from this buffer.
            bb.clear();


            // A read may return zero or fewer bytes than remain; only -1 signals end of stream.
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

            // flip limits the buffer to the bytes just read, from position zero; a zero-byte read
            // yields an empty ONGOING buffer.
            bb.flip();
            return TaskStatus.ONGOING;
        }
        catch(ClosedChannelException cce) {
            //The channel has been closed asynchronously so we're done here.  No problem.
            return TaskStatus.COMPLETE;
        }
        catch(IOException ioe) {
            // Other read failures close the channel, log the error and are reported as COMPLETE,
            // like end of stream.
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

    ByteReader newByteReader(int capacity, boolean directBuffer) {
        ByteBuffer bb = allocate(capacity, directBuffer);
        return new ByteReader(bb);        
    }
    
    ByteBuffer allocate(int capacity, boolean directBuffer) {
        if(directBuffer) {
            return ByteBuffer.allocateDirect(capacity);
        }
        return ByteBuffer.allocate(capacity);
    }


    /**
     * A byte buffer, a runnable, a container for a {@link ByteShuttle}
     */
    class ByteReader implements Runnable {
        
        ByteBuffer bb;
        ByteShuttle shuttle;
        
        public ByteReader(ByteBuffer buf) {
            bb = buf;
            shuttle = new ByteShuttle(this);
        }
        
        
        /**
         * Reads from the channel into the buffer and records the resulting status on the shuttle.
         */
        @Override
        public void run() {
            // Only records the status; the shuttle is not scheduled here, so whoever runs this
            // reader must also run its shuttle afterwards.
            shuttle.status = read(bb);
        }        
    }
    
    /**
     * A {@link Runnable} that passes the byte buffer from the reader to the sink.
     */
    class ByteShuttle implements Runnable {

        TaskStatus status = null;
        ByteReader reader;
        
        public ByteShuttle(ByteReader br) {
            reader = br;
        }
        
        /**
         * Hands the buffer to the sink while reading is ongoing, otherwise signals completion
         * or cancellation to the sink.
         */
        @Override
        public void run() {
            // The sink receives the reader's own buffer, so it must finish with it before the
            // reader reads into it again.
            if(TaskStatus.ONGOING.equals(status)) {
                sink.consume(reader.bb);
            }
            else if(TaskStatus.COMPLETE.equals(status)) {
                // Every reader that reaches the end calls complete, so with several readers the
                // sink can see complete more than once.
                sink.complete();
            }
            else {
                // Reached for CANCEL or for a null status, which is what a shuttle holds before
                // its reader has run.
                sink.cancel();
            }
        }        
    }
    
}
