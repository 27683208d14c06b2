package uk.ac.ox.well.t2d.async.metadata;

import java.io.IOException;
import java.io.StringReader;
import java.nio.CharBuffer;
import java.util.Properties;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * A conveyor that loads property data from an input stream and stores it as a
 * {@link Properties} instance in the output bucket.
 */
public class  PropertiesLoader
       extends    AbstractConveyor<
                     PropertiesLoader.Context,
                     CharBuffer,
                     Properties>
{

  /**
   * Processing state for loading properties.  Accumulates content into a single
   * string buffer, then produces a {@link Properties} instance when all data
   * is consumed.
   */
  public static class Context
         extends    ProcessingContext<CharBuffer,Properties>
  {
    /** The string buffer. */
    StringBuilder sb;

    /**
     * Initializes the string buffer.
     */
    protected void initialize()
        throws Exception
    {
      sb = new StringBuilder();
    }

    /**
     * Adds buffer data to the string buffer.  Creates and stores the {@link
     * Properties} instance with the collected data.
     */
    public ProcessingResult process(CharBuffer pi, Bucket<Properties> bo, boolean endOfContract)
        throws Exception
    {
      // Input may arrive in several buffers; each is appended so the properties are parsed once,
      // from the full text.
      sb.append(pi);

      if (endOfContract) {
        // Parsing waits for end of contract because one property line may be split across two
        // buffers.
        Properties p = loadProperties(sb.toString());
	bo.setPayload(p);

        // Only this final call reports the output as complete; earlier calls report just the input
        // as consumed, so the same output bucket stays open for later buffers.
        return ProcessingResult.BOTH_COMPLETE;
      }

      return ProcessingResult.INPUT_COMPLETE;
    }

    /**
     * Loads a properties instance from the given string data.
     */
    public Properties  loadProperties(String s)
        throws IOException
    {
      // Properties.load with a Reader takes characters directly, so no byte encoding step applies
      // here.
      StringReader sr = new StringReader(s);
      Properties p = new Properties();
      p.load(sr);
      return p;
    }

    /**
     * Clears the string buffer.
     */
    public void clear() {
      // After this, process needs a new builder from initialize before it is called again, since
      // appending to a null builder throws.
      sb = null;
    }
  }

  /**
   * (non-Javadoc)
   *
   * @see uk.ac.ox.well.t2d.async.processors.AbstractConveyor#newContext()
   */
  @Override
  protected Context newContext()
  {
    return new Context();
  }
}
