package uk.ac.ox.well.t2d.async.prototype.ver0;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

import uk.ac.ox.well.t2d.async.prototype.ver2.ProcessorBase;

/**
 * A processor whose output payloads are handed out wrapped in recyclers; a recycled payload is
 * returned to the queue of available output payloads on this service's executor.
 */
public abstract class RecyclingService<PI, PO> extends ProcessorBase<PI,RecyclingService.PayloadRecycler>
{
    
    @Override
    public void commence() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void consume(Map<String, Object> meta, PI payload) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    

    public void complete(Map<String, Object> meta) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    

    public void cancel(Map<String, Object> meta) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    
       
    List<PO> payloadOutList = new ArrayList<PO>();
    /**
     * A concurrent queue, because payloads are added back by tasks run on the executor rather than
     * by the caller of recycle.
     */
    Queue<PO> payloadOutQueue = new ConcurrentLinkedQueue<PO>();  
    AtomicInteger outCount;
   
    
    /**
     * Creates a fresh output payload when a new one is needed.
     */
    protected abstract PO newPayloadOut();


    /**
     * Wraps an output payload; recycling it puts the payload back into the queue of
     * available output payloads.
     */
    public class PayloadRecycler implements Recycler, Runnable
    {
        PO payload;
        
        public PayloadRecycler(PO payload)
        {
            this.payload = payload;
        }
        
        @Override
        public PO get()
        {
            return payload;
        }
        
        @Override
        public void recycle() throws InterruptedException
        {
            // Recycling schedules this wrapper on the executor instead of queueing directly; the
            // payload becomes available again only when run executes.
            executor.execute(this);
        }
        
        /* This is the runnable run by the executor
         */
        @Override
        public void run()
        {
            // Recycling the same wrapper twice queues its payload twice.
            payloadOutQueue.add(payload);
        }
    }
}
