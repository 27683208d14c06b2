package uk.ac.ox.well.t2d.async.processors;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Fans one parent bucket out to a set of child buckets, and recycles the parent once the set is
 * finalized and every child has been returned.
 */
public abstract class BucketMulticaster<PI, PO> implements Iterable<Bucket<PO>> {
    protected Bucket<PI> parent;

    protected Set<Bucket<PO>> children;
    protected Set<ChildBucket> returnedChildren;
    protected boolean isFinalized;

    public BucketMulticaster(Bucket<PI> b) {
        parent = b;
        children = new LinkedHashSet<Bucket<PO>>();
        returnedChildren = new HashSet<ChildBucket>();
        isFinalized = false;
    }

    public Iterator<Bucket<PO>> iterator() {
        return children.iterator();
    }

    protected void recycleParent() {
        parent.recycle();
    }

    /**
     * Returned children are kept in a set, so a child recycled twice counts once. With 3 children,
     * the parent is recycled on the third distinct return; before finalization, returns are
     * recorded but the parent is held.
     */
    protected synchronized void recycleChild(ChildBucket cb) {
        if (!children.contains(cb))
            throw new RuntimeException("Returning 'child' bucket not known!");

        returnedChildren.add(cb);

        if (isFinalized) {
            if (returnedChildren.size() >= children.size()) {
                recycleParent();
            }
        }
    }

    protected class ChildBucket extends BucketBase<PO> {
        public ChildBucket(PO p) {
            super(p);
        }

        public void recycle() {
            BucketMulticaster.this.recycleChild(this);
        }
    }
}
