package uk.ac.ox.well.t2d.async.parser.rig;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;

/**
 * Generic Processor
 * that allows to bypass the connecting processor.
 */
public abstract class Bypass extends BasicProcessor {
    protected Processor bypassProcessor;

    /**
     * Set bypass processor.
     * @param processor
     */
    public void setBypassProcessor(Processor processor) {
        this.bypassProcessor = processor;
    }

    /**
     * Defines whether bypass is active or not.
     * @param c
     * @param bin
     * @param endOfInput
     * @return
     */
    protected abstract boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput);

    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        // With no bypass processor set, every bucket goes to the normal processor and
        // bypassRequired() is not evaluated.
        if ((null == this.bypassProcessor) || !bypassRequired(c,bin, endOfInput)) {
            this.getProcessor().consume(c, bin, endOfInput);
        } else {
            logBypass(c, bin, endOfInput);
            this.bypassProcessor.consume(c, bin, endOfInput);
        }
    }

    /**
     * Hook called before a bucket is bypassed. It does nothing by default.
     */
    public void logBypass(Contract c, Bucket bin, boolean endOfInput) {
    }

    /**
     * Bypass that is never on.
     */
    public static class DummyBypass extends Bypass {
        @Override
        protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
            return false;
        }
    }

    /**
     * Bypass that makes sure that a null object is routed
     * past a Processor
     */
    public static class NullBypass extends Bypass {
        @Override
        protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
            // A bin must be non-null: only its payload is checked for null.
            return null == bin.getPayload();
        }
    }

    /**
     * Bypass that makes sure that a null object and an empty collection object is routed
     * past a Processor
     */
    public static class EmptyBypass extends Bypass {
        @Override
        protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
            if (null==bin.getPayload()) {
                return true;
            }
            // Any non-null payload must be a Collection, or this cast throws ClassCastException.
            Collection col = (Collection) bin.getPayload();
            return col.isEmpty();
        }
    }
}
