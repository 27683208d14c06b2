/*
 * Collects incoming objects into lists of up to maxSize. Each object is appended to the current
 * output list. process returns BOTH_COMPLETE when the contract ends or the list reaches maxSize
 * and INPUT_COMPLETE otherwise, so a list closes on whichever comes first.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ObjectBatcher extends AbstractConveyor<ObjectBatcher.Context, Object, List> {
    protected int maxSize = 100;

    public ObjectBatcher() {
        setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
    }

    public ObjectBatcher setMaxSize(int mxsz) {
        this.maxSize = mxsz;
        return this;
    }

    @Override
    protected Context newContext() {
        return new Context();
    }


    public class Context extends ProcessingContext<Object, List> {
        @Override
        public ProcessingResult process(Object payloadIn, List payloadOut, boolean endOfContract) throws Exception {
            payloadOut.add(payloadIn);

            if (endOfContract) return ProcessingResult.BOTH_COMPLETE;
            // With maxSize of zero or less the size check is skipped, and a list only closes at
            // the end of the contract.
            if (0 >= maxSize) return ProcessingResult.INPUT_COMPLETE;
            if (payloadOut.size() >= maxSize) return ProcessingResult.BOTH_COMPLETE;
            return ProcessingResult.INPUT_COMPLETE;
        }
    }
}
