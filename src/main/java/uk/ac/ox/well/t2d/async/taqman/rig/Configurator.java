/*
 * Holds an executor service, a bucket count and a buffer capacity, and copies them into other
 * objects on request. configure checks which of the two setting interfaces an object implements
 * and applies only the matching group, so values set once here reach every node passed in.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;

public class Configurator implements Configurable, BufferConfigurable {
  
  protected Logger logger = LoggerFactory.getLogger(getClass());

  protected ExecutorService serv;

  protected int bucketCount;

  protected int bufferCapacity;

  public Logger getLogger() {
    return logger;
  }

  public void setBucketCount(int bc) {
    bucketCount = bc;
  }

  public void setBufferCapacity(int c) {
    bufferCapacity = c;
  }

  public void setExecutorService(ExecutorService es) {
    serv = es;
  }

  /**
   * The two checks are independent, so an object implementing both interfaces gets all three
   * values, and one implementing neither is left untouched. Values are taken as they are at call
   * time, so the setters must run before configure.
   */
  public void configure(Object o) {
    if(o instanceof Configurable) {
      Configurable config = (Configurable) o;
      config.setExecutorService(serv);
      config.setBucketCount(bucketCount);
    }

    if(o instanceof BufferConfigurable) {
      BufferConfigurable config = (BufferConfigurable) o;
      config.setBufferCapacity(bufferCapacity);
    }
  }

}
