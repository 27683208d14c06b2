/*
 * Emits the elements of each input collection one at a time, one element per output bucket.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Queue;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;

public class CollectionSerializer<P> extends AbstractConveyor<CollectionSerializer.CollectionSerializerContext<P>, Collection<P>, P> {

    @Override
    protected CollectionSerializerContext newContext() {
        return new CollectionSerializerContext<P>();
    }

    public static class CollectionSerializerContext<P> extends ProcessingContext<Collection<P>, P> {
        Queue<P> q;

        public CollectionSerializerContext() {
            q = new LinkedList<P>();
        }

        public void clear() {
            super.clear();
            q.clear();
        }

        /**
         * A fresh input is copied into q only when q is empty, and each call then takes its head.
         * Example: [a, b, c] yields a and b with OUTPUT_COMPLETE, which makes the conveyor requeue
         * the same input, then c with BOTH_COMPLETE.
         */
        public ProcessingResult process(Collection<P> pi, Bucket<P> bo, boolean endOfContract)
                throws Exception {
            if (pi.isEmpty()) {
                throw new RuntimeException("Currently, input lists cannot be empty.");
            }

            if (q.isEmpty()) {
                q.addAll(pi);
            }

            bo.setPayload(q.remove());

            if (q.isEmpty())
                return ProcessingResult.BOTH_COMPLETE;

            return ProcessingResult.OUTPUT_COMPLETE;
        }
    }
}
