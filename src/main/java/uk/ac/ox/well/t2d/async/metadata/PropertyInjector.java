package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Puts a property value into a context.
 */
public class PropertyInjector extends BasicProcessor
{
  /** The property key. */
  protected String key = null;

  /** The property value. */
  protected Object value = null;

  /**
   * Sets the property key.
   *
   * @param   k   the property key.
   *
   * @return  this property injector.
   */
  public PropertyInjector setKey(String k) {
    key = k;
    return this;
  }

  /**
   * Sets the property value.
   *
   * @param   v   the property value.
   *
   * @return  this property injector.
   */
  public PropertyInjector setValue(Object v) {
    value = v;
    return this;
  }

  /**
   * Adds the value to the given context.
   *
   * @param   c   the context to add value into.
   * @param   bin the pipeline data.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    // The same key and value are put on every call, so a value changed downstream is overwritten
    // by the next buffer of the contract.
    c.put(key, value);
    // Forwarding follows the put so downstream processors can already read the value.
    p.consume(c, bin, endOfInput);
  }
}
