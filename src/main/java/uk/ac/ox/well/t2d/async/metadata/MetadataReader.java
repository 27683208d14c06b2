package uk.ac.ox.well.t2d.async.metadata;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Reads a property from the context and sends it down the pipeline in place of the incoming payload.
 * One output is sent per input.  A missing property is sent on as a null payload, unless the property
 * is required, in which case the context is failed.
 *
 * @see Contract#get(Object)
 */
public class MetadataReader extends BasicProcessor implements Configurable
{
  /** The property key to read. */
  protected String key = null;

  /** Whether the property must be present. */
  protected boolean isRequired = false;

  /**
   * Sets the property key to read.
   *
   * @param   k   the property key.
   *
   * @return  this metadata reader.
   */
  public MetadataReader setPropertyKey(String k) {
    key = k;
    return this;
  }

  /**
   * Sets whether the property must be present in the context.
   *
   * @param   b   true if the property is required.
   *
   * @return  this metadata reader.
   */
  public MetadataReader setIsRequired(boolean b) {
    isRequired = b;
    return this;
  }

  /**
   * Not used: the reader runs on the caller's thread.
   */
  public void setExecutorService(ExecutorService es) {}

  /**
   * Not used: the reader holds no buckets of its own.
   */
  public void setBucketCount(int i) {}

  /**
   * Turns the stored property into the payload to send on.  Subclasses may override.
   *
   * @param   c   the pipeline context.
   * @param   md  the property value stored in the context.
   *
   * @return  the payload to send on; the value itself by default.
   */
  public Object processMetadata(Contract c, Object md) {
    return md;
  }

  /**
   * Sends the (processed) property value on in place of the incoming payload.
   *
   * @param   c   the pipeline context.
   * @param   bin the pipeline contents, recycled.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    Object value = c.get(key);
    if (null == value && isRequired) {
      c.fail(new RequiredPropertyValueNotFound(key));
      return;
    }
    Object out = (null == value) ? null : processMetadata(c, value);
    bin.recycle();
    getProcessor().consume(c, new BucketBase(out), endOfInput);
  }
}
