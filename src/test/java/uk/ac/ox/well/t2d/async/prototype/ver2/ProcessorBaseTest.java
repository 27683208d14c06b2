/*
 * Tests the base processor's cancel path and its per-task execution slots, using a recording
 * subclass whose tasks run inline.
 */
package uk.ac.ox.well.t2d.async.prototype.ver2;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class ProcessorBaseTest {

    /** Runs each task at once, dropping what it throws, as a pool thread would */
    static final Executor RUN_NOW = run -> {
        // Swallowing the exception lets a test go on after a task fails; the failure then shows
        // only in what was recorded.
        try {
            run.run();
        } catch (RuntimeException e) {
        }
    };

    /** Records the tasks it runs; a "bad" payload throws. */
    static class Recorder extends ProcessorBase<String, String> {
        /**
         * Holds one entry per task run: "consume", "complete" or "cancel", followed by the
         * contract id.
         */
        List<String> events = new ArrayList<>();

        Recorder() {
            setExecutor(RUN_NOW);
        }

        public void commence() {
        }

        public void close() {
        }

        protected void consumeTask(Contract c, Bucket<String> bucket, boolean endOfInput) {
            // The throw comes before the event is added, so a bad task leaves no entry.
            if ("bad".equals(bucket.getPayload())) {
                throw new IllegalStateException("bad payload");
            }
            events.add((endOfInput ? "complete " : "consume ") + c.getId());
        }

        protected void cancelTask(Contract c) {
            events.add("cancel " + c.getId());
        }
    }

    @Test
    public void cancelReachesCancelTask() {
        Recorder p = new Recorder();
        p.cancel(new BasicContract("c1"));
        assertEquals(List.of("cancel c1"), p.events);
    }

    @Test
    public void taskThatThrowsFreesItsExecutionSlot() {
        Recorder p = new Recorder();
        // With a single slot, the second task can only run if the failed first task gave its slot
        // back.
        p.concurrentExecutionMax = 1;
        Contract c = new BasicContract("c1");
        p.consume(c, new BucketBase<>("bad"), false);
        p.consume(c, new BucketBase<>("b"), false);
        assertEquals(List.of("consume c1"), p.events);
    }
}
