/*
 * Checks that a regulator passes cancellation on to the processor it wraps. It also checks that a
 * processor throwing on one bucket does not stop later buckets of the same contract from reaching
 * it. Tasks run inline through the shared executor, which drops exceptions.
 */
package uk.ac.ox.well.t2d.async.prototype.ver2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class RegulatorTest {

    /**
     * Builds a regulator over the given processor whose tasks run at once on the calling thread.
     */
    private Regulator<String> regulator(Processor<String> p) {
        Regulator<String> r = new Regulator<>();
        r.setExecutor(ProcessorBaseTest.RUN_NOW);
        r.setProcessor(p);
        return r;
    }

    @Test
    public void cancelReachesRegulatedProcessor() {
        ProcessorBaseTest.Recorder p = new ProcessorBaseTest.Recorder();
        Regulator<String> r = regulator(p);
        Contract c = new BasicContract("c1");
        r.consume(c, new BucketBase<>("a"), false);
        r.cancel(c);
        // The order shows that the consume was delivered before the cancel.
        assertEquals(List.of("consume c1", "cancel c1"), p.events);
    }

    @Test
    public void contractGoesOnAfterProcessorThrows() {
        List<String> seen = new ArrayList<>();
        Regulator<String> r = regulator(new Processor<String>() {
            public void commence() {
            }

            public void close() {
            }

            public void consume(Contract c, Bucket<String> b, boolean done) {
                if ("bad".equals(b.getPayload())) {
                    throw new IllegalStateException("bad payload");
                }
                seen.add(b.getPayload());
            }
        });
        Contract c = new BasicContract("c1");
        r.consume(c, new BucketBase<>("bad"), false);
        // This last bucket, marked as end of input, is still delivered after the earlier failure.
        r.consume(c, new BucketBase<>("b"), true);
        assertEquals(List.of("b"), seen);
    }
}
