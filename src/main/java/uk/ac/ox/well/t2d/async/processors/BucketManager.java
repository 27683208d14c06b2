/*
 * Lends a fixed pool of buckets to contracts. A bucket taken from the free pool stays bound to
 * that contract: when returned through replace, it joins that contract's available queue and is
 * reused by the same contract before any free bucket. Only when the contract is marked fully
 * assigned and every bucket bound to it is back does removeContext release them all to the free
 * pool. In AbstractConveyor these calls are made while holding the conveyor's lock.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

public class BucketManager {
    protected List<Bucket> buckets;
    protected Queue<Bucket> free;
    protected LinkedHashMap<Contract, Context> contextMap;
    /**
     * Reverse map from a lent bucket to its contract, used by replace to find where the bucket
     * belongs.
     */
    protected LinkedHashMap<Bucket, Contract> bucketMap;

    public BucketManager() {
        buckets = new ArrayList<Bucket>();
        free = new ConcurrentLinkedQueue<Bucket>();
        contextMap = new LinkedHashMap<Contract, Context>();
        bucketMap = new LinkedHashMap<Bucket, Contract>();
    }

    public void add(Bucket b) {
        buckets.add(b);
        free.add(b);
    }

    /**
     * Returns null when the contract has no returned bucket and the free pool is empty.
     */
    public Bucket poll(Contract c) {
        Context cxt = getContext(c);
        Bucket b = cxt.poll();

        if (null == b) {
            b = free.poll();

            if (null != b) {
                cxt.assign(b);
                bucketMap.put(b, c);
            }
        }

        return b;
    }

    public void replace(Bucket bkt) {
        Contract c = bucketMap.get(bkt);
        Context cxt = getContext(c);
        cxt.replace(bkt);

        if (cxt.isComplete()) {
            removeContext(c);
        }
    }

    /**
     * A contract that never took a bucket gets an empty context here. That context is complete at
     * once, with 0 assigned and 0 available, and is removed straight away.
     */
    public void setFullyAssigned(Contract c) {
        Context cxt = getContext(c);
        cxt.setFullyAssigned();

        if (cxt.isComplete()) {
            removeContext(c);
        }
    }

    public Collection<Bucket> getBuckets() {
        return buckets;
    }

    /**
     * Contracts with no context are ignored.
     */
    public void removeContext(Contract c) {
        Context cxt = contextMap.remove(c);

        if (null != cxt) {
            for (Bucket b : cxt.assigned) {
                bucketMap.remove(b);

            }

            free.addAll(cxt.assigned);
        }
    }

    public Context getContext(Contract c) {
        Context cxt = contextMap.get(c);

        if (null == cxt) {
            cxt = new Context();
            contextMap.put(c, cxt);
        }

        return cxt;
    }

    public class Context {
        protected boolean fullyAssigned = false;
        protected LinkedHashSet<Bucket> assigned = new LinkedHashSet<Bucket>();
        protected ConcurrentLinkedQueue<Bucket> available = new ConcurrentLinkedQueue<Bucket>();

        public void reset() {
            fullyAssigned = false;
            assigned.clear();
            available.clear();
        }

        public Bucket poll() {
            return available.poll();
        }

        public void assign(Bucket bkt) {
            assigned.add(bkt);
        }

        public void replace(Bucket bkt) {
            if (!assigned.contains(bkt))
                throw new RuntimeException("Bucket returned to incorrect Contract.");

            available.add(bkt);
        }

        public void setFullyAssigned() {
            fullyAssigned = true;
        }

        public boolean isFullyAssigned() {
            return fullyAssigned;
        }

        /**
         * True once as many buckets have come back as were lent, for example 2 assigned and 2
         * available.
         */
        public boolean isAllPresent() {
            return (assigned.size() <= available.size());
        }

        public boolean isComplete() {
            return (isFullyAssigned() && isAllPresent());
        }
    }
}
