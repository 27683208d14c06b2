/*
 * Builds count children at construction, each holding multiplexPayload's result, which by default
 * is the parent's own payload. It then freezes the set and marks it finalized, so the parent is
 * recycled after all count children return.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.Collections;

import uk.ac.ox.well.t2d.async.Bucket;

public class PayloadMulticaster<P>
        extends BucketMulticaster<P, P> {
    public PayloadMulticaster(Bucket<P> b, int count) {
        super(b);

        for (int i = 0; i < count; i++) {
            children.add(newChild(i));
        }

        children = Collections.unmodifiableSet(children);
        isFinalized = true;
    }

    protected final ChildBucket newChild(int i) {
        P p = multiplexPayload(this.parent.getPayload(), i);
        return new ChildBucket(p);
    }

    protected P multiplexPayload(P p, int i) {
        return p;
    }
}
