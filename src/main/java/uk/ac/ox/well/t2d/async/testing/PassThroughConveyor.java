/*
 * Copies each input unchanged into its output bucket, optionally sleeping a random time first so
 * runs see varied timing. Contexts made by newContext take the conveyor's current maxWaitMs, so a
 * change affects only contexts created afterwards. The default of 0 turns off the delay.
 */
package uk.ac.ox.well.t2d.async.testing;

import java.util.Random;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.CommandQueue;
import uk.ac.ox.well.t2d.async.processors.NullPayloadManager;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue;

public class PassThroughConveyor extends AbstractConveyor {

  private int maxWaitMs = 0;

  public PassThroughConveyor() {
    this(new SerialCommandQueue());
  }

  public PassThroughConveyor(CommandQueue q) {
    super(q);
    setPayloadManager(new NullPayloadManager());
  }

  protected ProcessingContext newContext() {
    return new Context(getMaxWaitMs());
  }

  public int getMaxWaitMs() {
    return maxWaitMs;
  }

  public void setMaxWaitMs(int maxWaitMs) {
    this.maxWaitMs = maxWaitMs;
  }

  public class Context extends ProcessingContext {

    int waitMs;

    Random random = new Random();

    /**
     * The no-argument context uses a 50 ms bound, unlike newContext, which passes maxWaitMs.
     */
    public Context() {
      this(50);
    }


    public Context(int ms) {
      this.waitMs = ms;
    }


    /**
     * The sleep is uniform from 0 to waitMs-1 milliseconds, so a waitMs of 50 gives 0 to 49. An
     * interrupt ends the sleep early and restores the flag, and the result is complete either way.
     */
    public ProcessingResult process(Object pi, Bucket po, boolean eoi) {
      po.setPayload(pi);

      if(0 < waitMs) {
        long r = random.nextInt(waitMs);
        try {
          Thread.sleep(r);
        } catch (InterruptedException ie) {
          Thread.currentThread().interrupt();
        }
      }

      return ProcessingResult.BOTH_COMPLETE;
    }
  }

}
