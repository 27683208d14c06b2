package uk.ac.ox.well.t2d.async.projects.dare;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

/**
 * Bypass for a null or empty collection that logs a message when it routes a payload past its processor.
 */
public class EmptyCollectionBypass extends Bypass.EmptyBypass {
    protected String message;

    public EmptyCollectionBypass setMessage(String msg) {
        message = msg;
        return this;
    }

    @Override
    public void logBypass(Contract c, Bucket bin, boolean endOfInput) {
        logger.warn(message);
    }
}
