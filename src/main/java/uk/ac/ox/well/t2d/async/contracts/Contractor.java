package uk.ac.ox.well.t2d.async.contracts;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * Simplified contractor entry point for external invocation of async pipelines that may contain contract branches.
 * <p>
 * Once the pipeline is set up, pipeline invocations can be synchronously called using {@link #initiate(Object, Map)}.
 * The call blocks until the {@link PrimaryContract} has completed.
 *
 * @param <PO> Result class type at the End Node.
 */
public class Contractor<PI, PO> {
  protected Processor<PI> startPoint;
  protected Node<?, PO> endPoint;
  protected Terminal terminal = newTerminal();
  /**
   * This is only the interval between checks. initiate has no overall timeout and waits until the
   * contract completes.
   */
  protected int waitTime = 60;
  protected TimeUnit timeUnit = TimeUnit.SECONDS;

  protected Terminal newTerminal() {
    return new Terminal<PO>();
  }

  /**
   * Sets the time to wait between checks for completion. Default is 60 seconds.
   *
   * @param wt  number of units
   * @param tu  the units of time to wait.
   */
  public void setWaitTime(int wt, TimeUnit tu) {
    waitTime = wt;
    timeUnit = tu;
  }

  /**
   * @param sp The start point of the pipeline for {@link Bucket} entry into the Start Processor.
   */
  public void setStartPoint(Processor<PI> sp) {
    startPoint = sp;
  }

  /**
   * Sets the End Node of the pipeline.
   *
   * @param ep  End Node for completion of the pipeline.
   */
  public void setEndPoint(Node<?, PO> ep) {
    endPoint = ep;
    // The end node delivers into the terminal, not into a caller-supplied processor.
    endPoint.setProcessor(terminal);
  }

  public PrimaryContract<PO> initiate(PI payload) throws InterruptedException {
    return initiate(payload, null);
  }

  /**
   * Synchronous pipeline initiator.
   *
   * @param payload   Starting payload
   * @param meta      Initial contract properties, may be null
   * @return The completed contract.
   */
  public PrimaryContract<PO> initiate(PI payload, Map<String, Object> meta) throws InterruptedException {
    PrimaryContract pc = new PrimaryContract<PO>();
    if (null != meta) {
      pc.putAll(meta);
    }

    PrimaryContract.Notifier not = new PrimaryContract.Notifier<PO>();
    pc.addHandler(not);
    // The lock is held before the pipeline starts. A completion on another thread then blocks
    // until await releases the lock, so its signal cannot be lost. On the same thread the
    // ReentrantLock lets it proceed.
    not.getLock().lockInterruptibly();

    Bucket<PI> b = new BucketBase<PI>(payload);
    try {
      startPoint.consume(pc, b, true);
      // The flag is re-checked after every wake, so timeouts and spurious wakeups go back to
      // waiting.
      while (!not.hasCompleted()) {
        not.getCondition().await(waitTime, timeUnit);
      }
    } finally {
      not.getLock().unlock();
    }

    // Returned even when completed by a failure; callers check getFailures.
    return pc;
  }

}
