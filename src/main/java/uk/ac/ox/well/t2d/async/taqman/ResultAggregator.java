/*
 * Each Context gathers SdsGenotype records for a whole contract into one TreeMap and emits output
 * only when the contract ends. Every input record goes to the subclass's aggregate. At end of
 * contract, format turns the map into output items. Before that, process returns INPUT_COMPLETE
 * and adds nothing to the output. The subclasses differ only in what they key and store: sample
 * ids, assays by id, per-sample call lists, or metrics by sample or by SNP and assay. Because the
 * map is a TreeMap, output follows the natural order of its keys.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Takes the SdsGenotype records, aggregates them into a map over the whole
 * contract and formats the aggregation into the output once the contract ends.
 */
abstract public class ResultAggregator extends AbstractConveyor<ResultAggregator.Context, List, List> {
    public static final Logger LOGGER = LoggerFactory.getLogger(ResultAggregator.class);

    public ResultAggregator() {
        setPayloadManager(new CollectionFactory.ListFactory());
    }

    @Override
    protected Context newContext() {
        return new Context();
    }

    public abstract void aggregate(Map aggregation, SdsGenotype sgr);
    public abstract void format(Map aggregation, List out);

    public class Context extends ProcessingContext<List, List> {
        /**
         * TreeMap keys must be mutually comparable. Every subclass here uses Strings; mixing key
         * types would throw ClassCastException.
         */
        Map<Object, Object> map;

        @Override
        protected void initialize() throws Exception {
            this.map = new TreeMap<>();
        }

        @Override
        public void clear() {
            super.clear();
            // Emptying the map stops one contract's aggregation from leaking into the next.
            map.clear();
        }

        @Override
        public ProcessingResult process(List input, List output, boolean endOfContract) {
            for (Object o : input) {
                // Every input item must be an SdsGenotype, or the cast fails.
                SdsGenotype sgr = (SdsGenotype) o;
                ResultAggregator.this.aggregate(map, sgr);
            }

            if (endOfContract) {
                ResultAggregator.this.format(map, output);
                return ProcessingResult.BOTH_COMPLETE;
            } else {
                return ProcessingResult.INPUT_COMPLETE;
            }
        }
    }
    public static class FamAggregator extends ResultAggregator {

        @Override
        public void aggregate(Map map, SdsGenotype sgr) {
            // The map works as a sorted set of sample ids. Repeated samples collapse, giving one
            // FamEntry per sample.
            map.put(sgr.getSampleId(), sgr.getSampleId());
        }

        @Override
        public void format(Map map, List list) {
            for (Object key : map.keySet()) {
                FamEntry fam = new FamEntry();
                fam.basicSetup(key.toString());
                list.add(fam);
            }
        }
    }
    public static class MapAggregator extends ResultAggregator {

        @Override
        public void aggregate(Map map, SdsGenotype sgr) {
            AssayMetadata am = sgr.getAssayMetadata();
            // A later assay with the same id replaces the earlier one, giving one MAP entry per
            // assay id in assay-id order.
            map.put(am.getAssayId(), am);
        }

        @Override
        public void format(Map map, List list) {
            for (Object o : map.entrySet()) {
                Map.Entry e = (Map.Entry) o;
                AssayMetadata am = (AssayMetadata)e.getValue();
                list.add(am.toMapEntry());
            }
        }
    }
    public static class GenotypeAggregator extends ResultAggregator {

        @Override
        public void aggregate(Map map, SdsGenotype sgr) {
            // Calls are grouped by sample id alone. The initial capacity of 5 only sizes the list.
            List list = (List)map.get(sgr.getSampleId());

            if (null == list) {
                list = new ArrayList(5);
                map.put(sgr.getSampleId(), list);
            }
            list.add(sgr);
        }

        @Override
        public void format(Map map, List out) {
            for (Object o : map.values()) {
                List calls = (List)o;
                // Each list holds at least one call, because a list is created only when its first
                // record arrives.
                SdsGenotype gts = this.mergeCalls(calls);
                out.add(gts);
            }
        }

        public SdsGenotype mergeCalls(List list) {
            List<? extends SdsGenotype> gtList = (List<? extends SdsGenotype>)list;
            // The first call is copied and then merged again by mergeAll. Equal calls leave the
            // call unchanged, but the counts include it. For example, FAM, FAM, VIC give DISP with
            // famCount 2 and vicCount 1.
            SdsGenotype gt = new SdsGenotypeCounts(gtList.get(0));
            gt.mergeAll(gtList);
            return gt;
        }
    }
    public static class IndividualMetricsSummarizer extends ResultAggregator {
        @Override
        public void aggregate(Map map, SdsGenotype sgr) {
            // Input must already be SdsGenotypeCounts, such as GenotypeAggregator's output, or the
            // cast fails.
            SdsGenotypeCounts gm = (SdsGenotypeCounts) sgr;
            SdsMetrics metrics = (SdsMetrics)map.get(gm.getSampleId());
            if (null == metrics) {
                metrics = new SdsMetrics(gm.getSampleId());
                map.put(gm.getSampleId(), metrics);
            }
            metrics.inc(gm);
        }

        @Override
        public void format(Map map, List out) {
            // A header row comes first, then one SdsMetrics per key in sorted order.
            out.add(new SdsMetrics.Header());
            out.addAll(map.values());
        }
    }
    public static class SnpMetricsSummarizer extends ResultAggregator {
        @Override
        public void aggregate(Map map, SdsGenotype sgr) {
            SdsGenotypeCounts gm = (SdsGenotypeCounts) sgr;

            // The key joins SNP and assay id, as in "rs1|AS1". One SNP typed by two assays
            // therefore yields two rows.
            String id = gm.getAssayMetadata().getSnpId()+"|"
                    +gm.getAssayMetadata().getAssayId();
            SdsMetrics metrics = (SdsMetrics)map.get(id);
            if (null == metrics) {
                metrics = new SdsMetrics(id);
                map.put(id, metrics);
            }
            metrics.inc(gm);
        }

        @Override
        public void format(Map map, List out) {
            out.add(new SdsMetrics.Header());
            out.addAll(map.values());
        }
    }
}
