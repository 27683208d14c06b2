package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.PayloadManager;

/**
 * Token used to push through the async systems to get event notifications when single entities
 * can no longer be processed.
 *
 */
public class Token
{
    /**
     * Return a new Token in place of a real payload.
     *
     */
    public static class TokenFactory extends PayloadManager<Object>
    {
        /**
         * Each call returns a new Token; instances are never shared.
         */
        public Token newPayload()
        {
            return new Token();
        }
    }

    /**
     * Sends a new Token downstream once the end of input is reached.
     *
     */
    public static class TokenForwarder extends BasicProcessor
    {
        public void consume(Contract c, Bucket bin, boolean endOfInput)
        {
            // Buckets that are not the last are dropped without being forwarded, so downstream
            // sees exactly one Token per contract.
            if(endOfInput)
            {
                // A new bucket is used because bin is recycled below, whatever happens here.
                Bucket bb = new BucketBase();
                bb.setPayload(new Token());
                getProcessor().consume(c, bb, endOfInput);
            }

            bin.recycle();
        }
    }
}
