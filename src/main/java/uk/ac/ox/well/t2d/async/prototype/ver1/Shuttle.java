/*
 * Extends the conveyor so that after delivering to its service it schedules an inner Recycler
 * runnable on the same executor. That runnable passes the shuttle to the ShuttleRecycler given to
 * the constructor, which returns the shuttle to its owner.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.util.concurrent.Executor;

/**
 * A conveyor that, once it has run, schedules its recycler on its executor so that the
 * shuttle can be handed back to its {@link ShuttleRecycler}.
 */
public class Shuttle <S> extends Conveyor<S>
{    
   Executor exe;
   ShuttleRecycler shuttleRecycler;
   Recycler recycler;
    
    
    public Shuttle(Service<S> service, Executor exe, ShuttleRecycler shuttleRecycler)
    {
        super(service);
        
        this.exe = exe;

        
        
        this.recycler = newRecycler(shuttleRecycler);
    }
    
    public Recycler getRecycler()
    {
        return recycler;
    }
        
    @Override
    public void run()
    {
        // Delivery runs first, and the recycler is queued only after super.run returns, so the
        // shuttle goes back only after the service call has finished.
        super.run();
        exe.execute(getRecycler());
    }
    
    /**
     * Called from the constructor; subclasses can override it to supply their own recycler.
     */
    protected Recycler<S> newRecycler(ShuttleRecycler shuttleRecycler)
    {
        return new Recycler<S>(this, shuttleRecycler);
    }
    
    protected class Recycler<S> implements Runnable
    {
        Shuttle shuttle;
        ShuttleRecycler shuttleRecycler;
        
        public Recycler(Shuttle shuttle, ShuttleRecycler shuttleRecycler)
        {
            this.shuttle = shuttle;
            this.shuttleRecycler = shuttleRecycler;
        }
        
        public Shuttle getShuttle()
        {
            return shuttle;
        }
        
        @Override
        public void run() 
        {
            this.shuttleRecycler.recycle(shuttle);
        }
    }
}
