/*
 * Conveyor stage that takes exactly two BedMetadata objects from a contract and emits their
 * BedOverlap. The item that does not end the contract becomes dataset 1. The item delivered with
 * the end of the contract becomes dataset 2, after which the overlap is computed and placed in the
 * output bucket. initialize creates a fresh BedOverlap for each contract and clear discards it.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class BedOverlapCalculator extends AbstractConveyor<BedOverlapCalculator.Context, BedMetadata, BedOverlap> {

    @Override
    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<BedMetadata, BedOverlap> {

        protected BedOverlap ov;

        @Override
        public void initialize() {
            ov = new BedOverlap();
        }

        @Override
        public void clear() {
            ov = null;
        }

        @Override
        public ProcessingResult process(BedMetadata pi, Bucket<BedOverlap> bo, boolean endOfContract) throws Exception {
            if (! endOfContract) {
                // A second item that does not end the contract finds dataset 1 already set, so
                // more than two inputs fail with an exception.
                if (null != ov.getBedMetadata1()) {
                    throw new RuntimeException("Expecting only two BedMetadata objects. Found more.");
                }

                ov.setBedMetadata1(pi);

                return ProcessingResult.INPUT_COMPLETE;
            }

            // The final item is always taken as the second dataset.
            ov.setBedMetadata2(pi);

            ov.run();

            bo.setPayload(ov);

            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
