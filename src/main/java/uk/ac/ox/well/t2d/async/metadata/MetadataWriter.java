package uk.ac.ox.well.t2d.async.metadata;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Writes the pipeline payload to a context, <code>depth</code> levels above the context it receives,
 * and sends a {@link Token} on in its place.  Processors that follow read the value from the context.
 *
 * @see PropertyWriter
 */
public class MetadataWriter extends BasicProcessor implements Configurable
{
  /** The property key used for storing the data. */
  protected String key = null;

  /** How many super contracts above the received contract the data is stored. */
  protected int depth = 0;

  /**
   * Sets the property key to use for storing the data.
   *
   * @param   k   the property key.
   *
   * @return  this metadata writer.
   */
  public MetadataWriter setPropertyKey(String k) {
    key = k;
    return this;
  }

  /**
   * Sets how many levels above the received context the data is stored.
   *
   * @param   d   the depth; 0 is the received context.
   *
   * @return  this metadata writer.
   */
  public MetadataWriter setDepth(int d) {
    depth = d;
    return this;
  }

  /**
   * Not used: the writer runs on the caller's thread.
   */
  public void setExecutorService(ExecutorService es) {}

  /**
   * Not used: the writer holds no buckets of its own.
   */
  public void setBucketCount(int i) {}

  /**
   * Stores a non-null payload in the context at the configured depth, recycles the bucket and
   * sends a Token on.
   *
   * @param   c   the pipeline context.
   * @param   bin the pipeline contents.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    if (null == key) {
      throw new RuntimeException("Key value not configured.");
    }
    Contract target = c;
    for (int i = 0; i < depth; i++) {
      target = target.getSuperContract();
      if (null == target) {
        c.fail(new RuntimeException("Metadata Writer depth " + depth + " exceeds the contract chain for key " + key));
        return;
      }
    }
    Object payload = bin.getPayload();
    if (null != payload) {
      target.put(key, payload);
    }
    bin.recycle();
    getProcessor().consume(c, new BucketBase(new Token()), endOfInput);
  }
}
