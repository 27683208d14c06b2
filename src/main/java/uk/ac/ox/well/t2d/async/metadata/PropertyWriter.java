package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Writes pipeline output data to the context.
 * The data is stored using this instance's key.
 *
 * @see Contract#put(String, Object)
 */
public class PropertyWriter extends BasicProcessor
{
  /** The property key used for storing the data. */
  protected String key = null;

  /**
   * Sets the property key to use for storing the data.
   *
   * @param   k   the property key.
   *
   * @return  this property writer.
   */
  public PropertyWriter setKey(String k) {
    key = k;
    return this;
  }

  /**
   * Writes the data to the context using the property key.
   *
   * @param   c   the context to store data in.
   * @param   bin the pipeline contents.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    // Checked on every call, so a missing key fails at the first buffer, before the contract is
    // touched.
    if (null == key) {
      throw new RuntimeException("Key value not configured.");
    }
    // Each call replaces the stored value, so after the last buffer the key holds only the final
    // payload.
    c.put(key, bin.getPayload());
    p.consume(c, bin, endOfInput);
  }
}
