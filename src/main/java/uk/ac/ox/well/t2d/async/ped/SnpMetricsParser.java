/*
 * Turns byte-buffer input into a list of per-SNP call metrics, with one SnpMetrics for each BIM
 * entry. Cxt supplies the hooks that CallMetricsContext calls: a header, creation of the per-SNP
 * entries, a tally for each call, and a final summary step. The output payload is a list made by
 * ListFactory.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.contracts.ListFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class SnpMetricsParser  extends AbstractConveyor<SnpMetricsParser.Cxt, ByteBuffer, List<SnpMetrics>> {

    public SnpMetricsParser() {
        super();

        setPayloadManager(new ListFactory<SnpMetrics>());
    }

    @Override
    protected Cxt newContext() {
        return new Cxt();
    }

    public static class Cxt extends CallMetricsContext<SnpMetrics> {
        @Override
        public SnpMetrics newMetricsHeader() {
            return new SnpMetrics.Header();
        }

        @Override
        public void newMetrics(List<SnpMetrics> sml) {
            // Entries are added in BIM list order, so each entry's position in the list is its
            // SNP's position in the BIM list.
            for (BimEntry be : meta.getBimList()) {
                SnpMetrics sm = new SnpMetrics();
                sm.setBimEntry(be);
                sml.add(sm);
            }
        }

        @Override
        public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
            // sampleIndex is unused here. Every call for a SNP is tallied on that SNP's entry,
            // whatever the sample.
            SnpMetrics metrics = metricsList.get(snpIndex);
            metrics.inc(call);
        }

        @Override
        public void summarize(List<SnpMetrics> sml) {
            // A single summary instance is shared by every entry in the list.
            CallMetricsSummary cms = new CallMetricsSummary();
            for (SnpMetrics cm : sml) {
                cm.setMetricsSummary(cms);
            }
        }
    }
}
