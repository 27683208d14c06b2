/*
 * Holder for one payload of type P that can be handed back for reuse through recycle.
 */
package uk.ac.ox.well.t2d.async;

public interface Bucket<P> extends Recyclable  {
    public P getPayload();
    public void setPayload(P p);
    void recycle();
}
