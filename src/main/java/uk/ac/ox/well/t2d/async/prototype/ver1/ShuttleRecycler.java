/*
 * Receives shuttles back once they have delivered their object.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

public interface ShuttleRecycler<S> 
{
    public void recycle(Shuttle<S> shuttle);
}
