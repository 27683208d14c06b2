/*
 * Runs a SeriesBlock end to end. Properties from files or maps are merged into this map, and three
 * numeric settings are read from them. execute builds a fixed thread pool, pushes the settings
 * into the block, starts it, and runs a Contractor with the block as both start and end point,
 * passing this map to initiate. initialize must come before execute for loaded values to take
 * effect; otherwise the defaults of 2 threads, 10 buckets and a capacity of 10000 apply.
 */
package uk.ac.ox.well.t2d.async.testing;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.contracts.Contractor;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class ExecutionRig extends HashMap<String, Object> {

  public static final Logger LOGGER = LoggerFactory.getLogger(ExecutionRig.class.getName());

  /**
   * These keys are read in initialize, and their values must be decimal integer strings.
   */
  public static final String THREAD_COUNT_KEY = "execution.thread_count";
  public static final String BUCKET_COUNT_KEY = "execution.bucket_count";
  public static final String BUFFER_CAPACITY_KEY = "execution.buffer_capacity";

  protected int threadCount = 2;
  protected int bucketCount = 10;
  protected int bufferCapacity = 10000;

  protected SeriesBlock blck;

  public ExecutionRig() {
    LOGGER.info("Constructed...");
  }

  public ExecutionRig(SeriesBlock sb) {
    this();
    blck = sb;
  }

  /**
   * The main path is required and the default path is optional. A null or empty path gives null,
   * but a non-empty path to a missing file throws FileNotFoundException before the null checks are
   * reached.
   */
  public void initialize(String propertiesPath, String defaultPropertiesPath) throws IOException {
    Properties props = loadProperties(propertiesPath);
    Properties defaultProps = loadProperties(defaultPropertiesPath);

    if(null == props) {
      String error = "Main Properties path not supplied. At least one properties file must be specified.";
      LOGGER.error(error);
      throw new RuntimeException(error);
    }

    if(null == defaultProps) {
      LOGGER.info("Default Properties path not supplied");
    }

    initialize(props, defaultProps);
  }

  /**
   * Defaults are added first and main properties after, so a key in both takes the main value. For
   * example, a thread_count of 4 in defaults and 8 in main gives 8.
   */
  public void initialize(Properties properties, Properties defaultProperties) {
    Map m = new HashMap();
    if(null != defaultProperties) {
      m.putAll(defaultProperties);
    }
    if(null != properties) {
      m.putAll(properties);
    }
    initialize(m);
  }

  /**
   * Returns null for a null or empty path instead of throwing. The stream is closed in finally
   * even when load fails.
   */
  protected Properties loadProperties(String path) throws IOException {
    if(null != path && !path.isEmpty()) {
      Properties p = new Properties();
      File f = new File(path);
      if(f.exists()) {
        FileInputStream fis = new FileInputStream(f);
        try {
          p.load(fis);
        } finally {
          if(fis != null) {
            fis.close();
          }
        }
        return p;
      } else {
        throw new FileNotFoundException(new StringBuilder()
          .append("Could not find Properties file '")
          .append(f.getPath())
          .append("'. Accessing at canonical path: ")
          .append(f.getCanonicalPath())
          .toString());
      }
    }
    return null;
  }


  /**
   * Each setting changes only when its key is present. A non-numeric value throws
   * NumberFormatException, and a non-String value fails the cast. Entries are added without
   * clearing earlier ones, so repeated calls accumulate.
   */
  public void initialize(Map p) {
    if(p.isEmpty()) {
      LOGGER.warn("No Properties found during initialization.");
    }

    String threadCountStr = (String) p.get(THREAD_COUNT_KEY);
    if(null != threadCountStr) {
      threadCount = Integer.parseInt(threadCountStr);
    }

    String bucketCountStr = (String) p.get(BUCKET_COUNT_KEY);
    if(null != bucketCountStr) {
      bucketCount = Integer.parseInt(bucketCountStr);
    }

    String bufferCapacityStr = (String) p.get(BUFFER_CAPACITY_KEY);
    if(null != bufferCapacityStr) {
      bufferCapacity = Integer.parseInt(bufferCapacityStr);
    }

    this.putAll(p);

    LOGGER.info("Initialized...");
  }

  /**
   * Settings are pushed before commence because SeriesBlock configures its nodes from them during
   * commence.
   */
  public PrimaryContract execute(SeriesBlock block) throws Exception {
    LOGGER.info("Executing...");
    logState();

    ExecutorService es = Executors.newFixedThreadPool(getThreadCount());
    block.setExecutorService(es);
    block.setBucketCount(getBucketCount());
    block.setBufferCapacity(getBufferCapacity());

    block.commence();

    Contractor<Object, Object> c = new Contractor<>();
    c.setStartPoint(block);
    c.setEndPoint(block);
    long start = System.currentTimeMillis();
    try {
      // Timing covers only the contract run, not the setup. The block is closed and the pool shut
      // down in finally whether the run succeeds or throws. An InterruptedException is rethrown
      // wrapped in a RuntimeException.
      PrimaryContract pc = c.initiate(null, this);
      long end = System.currentTimeMillis();
      LOGGER.info(new Formatter().format("Execution complete in %,d ms%n", end - start).toString());
      return pc;
    } catch(InterruptedException ie) {
      throw new RuntimeException(ie);
    } finally {
      block.close();
      es.shutdown();
    }
  }

  /**
   * Uses the block given to the constructor. The no-argument constructor leaves it null, so this
   * call then throws.
   */
  public PrimaryContract execute() throws Exception {
    if(null == blck) {
      throw new RuntimeException("Execute() cannot be used because no block was specified.");
    }

    return execute(blck);
  }

  public void logState() {
    LOGGER.info(new Formatter()
      .format("ThreadCount=%d, BucketCount=%d, BufferCapacity=%d",
      threadCount,
      bucketCount,
      bufferCapacity)
      .toString());

    // Prints the whole property map through HashMap.toString.
    LOGGER.info(new Formatter().format("Properties: %s", this).toString());
  }

  public int getThreadCount() {
    return threadCount;
  }

  public void setThreadCount(int threadCount) {
    this.threadCount = threadCount;
  }

  public int getBucketCount() {
    return bucketCount;
  }

  public void setBucketCount(int bucketCount) {
    this.bucketCount = bucketCount;
  }

  public int getBufferCapacity() {
    return bufferCapacity;
  }

  public void setBufferCapacity(int bufferCapacity) {
    this.bufferCapacity = bufferCapacity;
  }
}
