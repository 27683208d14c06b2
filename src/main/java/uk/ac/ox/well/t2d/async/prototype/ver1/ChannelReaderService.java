package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class reads bytes from a {@link ReadableByteChannel}, packages the bytes into a
 * {@link java.nio.ByteBuffer} and passes it to the {@link Service} designate as <code>sink</code>
 * using a method of each byte buffer as a {@link Runnable} that transfer control to the sink
 * in a Runnable.run.
 */
public class ChannelReaderService {

    Logger logger = Logger.getLogger(getClass().getName());

    List<ByteReader> readers = new ArrayList<>();
    /**
     * Counts readers that have not yet reported COMPLETE; the sink is told complete only when this
     * reaches zero.
     */
    AtomicInteger openReaders = new AtomicInteger();

    ReadableByteChannel channel;
    Executor exe;
    Service sink;

    public ChannelReaderService(int bufferCount, int bufferCapacity, boolean directBuffer) {
        // Each reader owns one buffer, so at most bufferCount reads are in flight. With zero
        // buffers nothing is scheduled and the sink never hears complete.
        for(int i=0; i<bufferCount; i++) {
            ByteReader br = newByteReader(bufferCapacity, directBuffer);
            readers.add(br);
        }
    }

    public void setChannel(ReadableByteChannel channel) {
        this.channel = channel;
    }

    public void setSink(Service<ByteBuffer> sink) {
        this.sink = sink;
    }

    public void setExecutor(Executor exe) {
        this.exe = exe;
    }

    /**
     * Ensure that each byte buffer has a read task in the queue
     */
    public void initialize() {
        // Set before any reader is scheduled, so an early finisher cannot decrement a count that
        // has not been set yet.
        openReaders.set(readers.size());
        for(ByteReader br : readers) {
            exe.execute(br);
        }
    }
        
    /**
     * Read enough bytes to fill the byte buffer or determine that the stream is exhausted.
     * @param bb the buffer into which bytes are read from channel
     * @return ongoing, if this task has read bytes and if more are available, complete, if the stream is
     * exhausted or if there is an error
     */
    public TaskStatus read(ByteBuffer bb) {
        try {
            // clear lets the next read overwrite what the sink was last given, which is why the
            // reader is rescheduled only after consume returns.
            bb.clear();


            // All readers share one channel; only -1 marks the end of the stream, and zero bytes
            // is still ONGOING.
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

            // flip exposes only the bytes just read, from position zero.
            bb.flip();
            return TaskStatus.ONGOING;
        }
        catch(ClosedChannelException cce) {
            //The channel has been closed asynchronously so we're done here.  No problem.
            return TaskStatus.COMPLETE;
        }
        catch(IOException ioe) {
            // Any other read failure closes the channel and counts as this reader completing.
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


    class ByteReader implements Runnable {
        
        ByteBuffer bb;
        ByteShuttle shuttle;
        
        public ByteReader(ByteBuffer buf) {
            bb = buf;
            shuttle = new ByteShuttle(this);
        }
        
        
        @Override
        public void run() {
            // Reading and handing off run as separate tasks on the executor; the shuttle carries
            // the status between them.
            shuttle.status = read(bb);
            exe.execute(shuttle);
        }        
    }
    
    class ByteShuttle implements Runnable {

        TaskStatus status = null;
        ByteReader reader;
        
        public ByteShuttle(ByteReader br) {
            reader = br;
        }
        
        @Override
        public void run() {
            if(TaskStatus.ONGOING.equals(status)) {
                // The sink gets the buffer itself, not a copy, and must finish with it before
                // consume returns.
                sink.consume(reader.bb);
                // Rescheduled only after consume returns, because the next read clears and
                // overwrites the same buffer.
                exe.execute(reader);
            }
            else if(TaskStatus.COMPLETE.equals(status)) {
                // Only the last reader to finish signals complete, and it does so once.
                if(0 == openReaders.decrementAndGet()) {
                    sink.complete();
                }
            }
            else {
                // Reached for CANCEL or a null status; read itself returns only ONGOING or
                // COMPLETE.
                sink.cancel();
            }
        }        
    }
    
}
