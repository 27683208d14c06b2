package uk.ac.ox.well.t2d.async.metadata;

import java.util.Collection;
import java.util.Deque;
import java.util.Formatter;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

/**
 * Reports on metadata contained in a context.  Writes log messages after
 * looking up and reporting on metadata stored in a context.  Can be
 * subclassed to format/report on data for different data types.
 */
public class PropertyReporter extends BasicProcessor
{
  /** The property key. */
  protected String key = null;

  /** The property label.  For use in log messages. */
  protected String label = null;

  /** Is the property required? */
  protected boolean isRequired = false;

  /**
   * Sets the property key.
   *
   * @param   k   the property key.
   *
   * @return  this property reporter.
   */
  public PropertyReporter setKey(String k) {
    key = k;
    return this;
  }

  /**
   * Sets the property label.
   *
   * @param   l   the property label.
   *
   * @return  this property reporter.
   */
  @Override
  public PropertyReporter setLabel(String l) {
    label = l;
    return this;
  }

  /**
   * Sets the required property flag.
   *
   * @param   b   is this a required property?
   *
   * @return  this property reporter.
   */
  public PropertyReporter setIsRequired(boolean b) {
    isRequired = b;
    return this;
  }

  /**
   * Looks up and reports on the property value, if present.
   *
   * @param   c   the context containing the property.
   * @param   bin the pipeline data.
   * @param   endOfInput  end of input indication.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput)
  {
    // Any null lookup result is reported as empty.
    Object o = c.get(key);

    if (null != o) {
      // The formatter runs only for non-null values, so subclasses may cast the value without a
      // null check.
      logger.info(toString(c, o));
    }
    else {
      logEmpty();
    }
    // Reporting does not stop the pipeline: the bucket is forwarded whether or not the value was
    // found.
    p.consume(c, bin, endOfInput);
  }

  /**
   * Reports on the property value. Subclasses generally override
   * {@link #toFormatter(Formatter, Contract, Object)}, versus this method, to vary
   * formatting/reporting.
   *
   * @param   c   the context containing the property.
   * @param   value   the property value.
   *
   * @return  a report on the property value.
   */
  protected String toString(Contract c, Object value) {
    // A Formatter with no destination collects into its own StringBuilder, so toString returns
    // just this report.
    Formatter f = new Formatter();
    toFormatter(f, c, value);
    return f.toString();
  }

  /**
   * Formats and reports the property value as a non-null value.
   *
   * @param   f   the formatter to report on.
   * @param   c   the context containing the value.
   * @param   value   the non-null value
   */
  protected void toFormatter(Formatter f, Contract c, Object value) {
    // When a label is set, it replaces the key in the message.
    if (null == label) {
      f.format("Loaded '%s' with value: %s", key, value);
    }
    else {
      f.format("Loaded '%s' with value: %s", label, value);
    }
  }

  /**
   * Reports a property as missing: at info level if required, otherwise
   * at debug level.
   */
  protected void logEmpty()
  {
    Formatter f = new Formatter();
    // A missing required property is only logged here, at info level; nothing is thrown.
    if (isRequired) {
      f.format("Did not find a value for required property as expected. Label: %s", label);
      logger.info(f.toString());
    }
    else if (logger.isDebugEnabled()) {
      f.format("Did not find a value for property. Label: %s", label);
      logger.debug(f.toString());
    }
  }

  /**
   * Reports on a collection instance.  Logs the size and type of the
   * collection.
   *
   * @see java.util.Deque
   * @see java.util.List
   * @see java.util.Queue
   * @see java.util.Set
   */
  public static class CollectionRprtr extends PropertyReporter
  {
    /**
     * {@inheritDoc}
     * 
     * @see uk.ac.ox.well.t2d.async.metadata.PropertyReporter#toFormatter(java.util.Formatter, uk.ac.ox.well.t2d.async.Contract, java.lang.Object)
     */
    @Override
    protected void toFormatter(Formatter f, Contract c, Object value)
    {
      // The value is cast without a check, so a non-Collection value throws ClassCastException;
      // use this reporter only for keys holding collections.
      Collection col = (Collection) value;
      String clsLbl = getClassLabel(col);

      f.format(
        "Loaded '%s', a %s of size %d", label, clsLbl, col.size());
    }

    /**
     * Retrieves the class label for a specified object.
     *
     * @param   colVal  the collection to determine the class for.
     *
     * @return  the class label for the collection.
     */
    public String getClassLabel(Object colVal)
    {
      // Order matters: Deque extends Queue, so Deque is tested first or every deque would be
      // labelled Queue. A List that is also a Deque, such as LinkedList, is labelled Deque.
      if (colVal instanceof Deque)  return "Deque";
      if (colVal instanceof Queue)  return "Queue";
      if (colVal instanceof List)   return "List";
      if (colVal instanceof Set)    return "Set";
      return "Collection";
    }
  }

  /**
   * Reports on a map instance.  Logs just the size of the map.
   *
   * @see java.util.Map
   */
  public static class MapRprtr extends PropertyReporter
  {
    /**
     * {@inheritDoc}
     * 
     * @see uk.ac.ox.well.t2d.async.metadata.PropertyReporter#toFormatter(java.util.Formatter, uk.ac.ox.well.t2d.async.Contract, java.lang.Object)
     */
    @Override
    protected void toFormatter(Formatter f, Contract c, Object value)
    {
      // The value is cast without a check, so a non-Map value throws ClassCastException.
      Map map = (Map) value;
      f.format("Loaded '%s', a Map of size %d", label, map.size());
    }
  }
}
