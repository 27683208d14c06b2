package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Removes a property value from a context.
 */
public class PropertyDeletor extends BasicProcessor
{
  /** The property key. */
  protected String key = null;

  /**
   * Sets the property key to delete.
   *
   * @param   k   the property key.
   *
   * @return  this property deletor.
   */
  public PropertyDeletor setKey(String k) {
    key = k;
    return this;
  }

  /**
   * Removes the property value from the context.
   *
   * @param   c   the context to modify.
   * @param   bin the pipeline data.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    // Removal happens before forwarding so the next processor no longer sees the key.
    c.remove(key);
    // Every call is forwarded, including the end-of-input one, so downstream processors still
    // finish.
    p.consume(c, bin, endOfInput);
  }
}
