/*
 * Collects lists of per-SNP metrics arriving over a contract into one list, with one entry per SNP
 * id, and emits that list when the contract ends. Each process call folds its input into the
 * context's insertion-ordered map: a SNP id seen before is merged into the first entry stored for
 * it, and a new id is stored as is. At the end of the contract the output holds an optional header
 * followed by the merged entries in first-seen order. The map belongs to a per-contract context,
 * and clear empties it.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class SnpMetricsMerger extends AbstractConveyor<SnpMetricsMerger.Context, List<SnpMetrics>, List<SnpMetrics>> {

    /**
     * When true, each context puts a SnpMetrics.Header at the front of the list it emits. Contexts
     * read it through the enclosing instance.
     */
    protected boolean outputHeader = true;

    @Override
    protected Context newContext() {
        return new Context();
    }

    public class Context extends ProcessingContext<List<SnpMetrics>, List<SnpMetrics>> {

        /**
         * Keyed by SNP id. The LinkedHashMap keeps the order in which ids first appeared, and that
         * order becomes the output order.
         */
        Map<String, SnpMetrics> map = new LinkedHashMap<String, SnpMetrics>();

        @Override
        public void clear() {
            super.clear();

            map.clear();
        }

        @Override
        public ProcessingResult process(List<SnpMetrics> pi, Bucket<List<SnpMetrics>> bo, boolean endOfContract) throws Exception {
            // Input is folded in before the end check, so the chunk delivered together with
            // endOfContract is included in the output.
            handleMetrics(pi);

            if (endOfContract) {
                List<SnpMetrics> out = new ArrayList<SnpMetrics>();

                if (SnpMetricsMerger.this.outputHeader) {
                    out.add(new SnpMetrics.Header());
                }

                out.addAll(map.values());

                bo.setPayload(out);

                return ProcessingResult.BOTH_COMPLETE;
            }

            // No payload is set here, so nothing is emitted until the end of the contract.
            return ProcessingResult.INPUT_COMPLETE;
        }

        public void handleMetrics(List<SnpMetrics> in) throws Exception {
            for (SnpMetrics sm : in) {
                String snpId = sm.getBimEntry().getSnpId();

                if (map.containsKey(snpId)) {
                    SnpMetrics existing = map.get(snpId);

                    try {
                        // If the alleles are incompatible, a warning is logged and the incoming
                        // entry is not stored; the loop continues with the next entry.
                        existing.merge(sm);
                    } catch (SnpMetrics.IncompatibleAlleleException ex) {
                        SnpMetricsMerger.this.logger.warn("Unable to merge SNP metrics", ex);
                    }
                } else {
                    // The first entry for an id becomes the accumulator that later entries with
                    // the same id are merged into.
                    map.put(sm.getBimEntry().getSnpId(), sm);
                }
            }
        }
    }
}
