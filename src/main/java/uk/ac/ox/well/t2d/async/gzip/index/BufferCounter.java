/*
 * Adds the limit of each passing buffer to a running total kept in the contract under
 * STREAM_LENGTH_KEY, then forwards the bucket unchanged to the next processor; in GzipIdxBlock it
 * follows the gzip encoder, so the total counts compressed bytes.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.nio.Buffer;
import java.util.concurrent.atomic.AtomicLong;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

public class BufferCounter extends BasicProcessor{
    public static final String STREAM_LENGTH_KEY = "StreamLengthCalculator.Length";

    @Override
    public synchronized void consume(Contract contract, Bucket bin, boolean endOfInput) {
        Buffer buf = (Buffer) bin.getPayload();

        AtomicLong currentLong = (AtomicLong) contract.get(STREAM_LENGTH_KEY);
        if (null == currentLong) {
            currentLong = new AtomicLong();
            contract.put(STREAM_LENGTH_KEY, currentLong);
        }
        currentLong.addAndGet(buf.limit());

        getProcessor().consume(contract, bin, endOfInput);
    }
}
