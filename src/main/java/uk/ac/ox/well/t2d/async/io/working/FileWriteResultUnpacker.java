package uk.ac.ox.well.t2d.async.io.working;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter.FileWriteResult;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Replaces a {@link FileWriteResult} payload with its Path, in a new bucket, so that the written file can be read
 * back; other payloads pass unchanged. The writer's bucket is recycled at once, so that a later node that holds
 * buckets back (a Resequencer) cannot starve the writer. The bucket is forwarded with the same contract and end of input.
 */
public class FileWriteResultUnpacker extends BasicProcessor {

	/**
	 * Unpack the path and forward the bucket.
	 */
	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		Object o = bin.getPayload();
		if (o instanceof FileWriteResult) {
			BucketBase bo = new BucketBase(((FileWriteResult) o).getPath());
			bin.recycle();
			bin = bo;
		}
		p.consume(c, bin, endOfInput);
	}
}
