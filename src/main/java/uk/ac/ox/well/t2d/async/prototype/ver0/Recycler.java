package uk.ac.ox.well.t2d.async.prototype.ver0;

import uk.ac.ox.well.t2d.async.Recyclable;

/**
 *
 * This interface defines a resource that can be recycled and gives access to the recycled object.
 */
public interface Recycler<O> extends Recyclable 
{
    /**
     * Gives access to the object that recycle makes available for reuse.
     */
    public O get();
    
    @Override
    public void recycle() throws InterruptedException;
}
