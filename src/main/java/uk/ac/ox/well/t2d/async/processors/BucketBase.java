/*
 * Holds a single payload with get and set. recycle does nothing here, so owners override it to
 * take the bucket back; toString shows the class name and identity hash.
 */
package uk.ac.ox.well.t2d.async.processors;

import uk.ac.ox.well.t2d.async.Bucket;

public class BucketBase<P>
        implements Bucket<P> {
    protected P payload;

    public BucketBase() {
        payload = null;
    }

    public BucketBase(P p) {
        payload = p;
    }

    public P getPayload() {
        return payload;
    }

    public void setPayload(P p) {
        payload = p;
    }

    public void recycle() {
    }

    public String toString() {
        return "Bucket:" + getClass().getSimpleName() + ":" + System.identityHashCode(this);
    }
}
