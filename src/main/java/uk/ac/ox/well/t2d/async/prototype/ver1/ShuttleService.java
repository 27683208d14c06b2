/*
 * Queues incoming items and keeps a fixed pool of shuttles aimed at the sink. commence builds the
 * pool, so setSink must be called before it. Each shuttle gets the sink's executor from the
 * execution manager and a payload from newPayloadObject. Each shuttle also names this service as
 * its recycler, so subclasses decide in recycle what happens to a returned shuttle.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.logging.Logger;

/**
 * This class is a {@link Service} which creates a set of shuttles to recycle and move input
 * items to the sink service
 */
public abstract class ShuttleService<O, S> implements Service<O>, ShuttleRecycler<S>
{
    Logger logger = Logger.getLogger(getClass().getName());
    
    ExecutionManager exe;
    Service<S> sink;
    
    /**
     * Size of the shuttle pool; commence reads it.
     */
    int shuttleCount = 5;
    
    Queue<O> inQueue;
    Queue<Shuttle<S>> shuttleQueue;

    public ShuttleService(ExecutionManager manager)
    {
        this.exe = manager;
        inQueue = new LinkedList<O>();
    }
    
    public Service<S> getSink()
    {
        return sink;
    }

    public void setSink(Service<S> sink)
    {
        this.sink = sink;
    }
    
    

    @Override
    public void commence()
    {
        // The bounded queue holds exactly shuttleCount shuttles. Its add method throws if more
        // shuttles are added than its capacity.
        shuttleQueue = new ArrayBlockingQueue<Shuttle<S>>(shuttleCount);
        
        for(int i=0; i<shuttleCount; i++)
        {
            Shuttle<S> shuttle = new Shuttle<S>(sink,
                    exe.getExecutor(sink), 
                    this);
            
            shuttle.setObject(newPayloadObject());
            shuttleQueue.add(shuttle);
        }
    }
       
    /**
     * Add the item to the input queue.
     */
    @Override
    public void consume(O object)
    {
        inQueue.add(object);
    }

    @Override
    public void complete()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void cancel()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    @Override
    public abstract void recycle(Shuttle<S> shuttle);
    
    public abstract S newPayloadObject();
    
}
