package uk.ac.ox.well.t2d.async.contracts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base-level contract for triggering the execution of a processing sequence. This is the starting point to trigger
 * a pipeline. Sub-contracts created from it inherit its meta data.
 * <p>
 * This form of contract also allows the user to register a {@link uk.ac.ox.well.t2d.async.contracts.CompletionHandler}
 * that will be notified when the contract completes.
 * <p>
 * The PrimaryContract considers the Contract complete on any call to {@link #fail(Throwable)}.
 * <p>
 * Completion of the contract <b>does not</b> terminate the pipeline.
 */
public class PrimaryContract<P> extends BasicContract {
  protected Logger logger = LoggerFactory.getLogger(PrimaryContract.class);
  protected boolean isCompleted;
  protected List<CompletionHandler<P>> handlers;
  protected List<Throwable> failures;
  protected List<P> results;
  /**
   * When true, each failure completes the contract and notifies the handlers again.
   */
  protected boolean completeOnFail = true;

  public PrimaryContract() {
    isCompleted = false;
    handlers = new ArrayList<CompletionHandler<P>>();
    failures = new ArrayList<Throwable>();
    results = new ArrayList<P>();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }

  public List<Throwable> getFailures() {
    return failures;
  }

  /**
   * Adds a single handler to the eventual completion of the contract.
   *
   * @param hdlr  A completion handler.
   */
  public PrimaryContract addHandler(CompletionHandler hdlr) {
    handlers.add(hdlr);
    return this;
  }

  /**
   * Gets the handlers defined for the Contract.
   *
   * @return Unmodifiable list of the handlers.
   */
  public List<CompletionHandler<P>> getHandlers() {
    return Collections.unmodifiableList(handlers);
  }

  /**
   * Gets the stored results from the Contract.
   *
   * @return The unmodifiable list of results that have returned their payload to the result holder.
   */
  public List<P> getResults() {
    return Collections.unmodifiableList(results);
  }



  @Override
  public void fail(Throwable thr) {
    // Failures are printed to stderr as well as stored.
    thr.printStackTrace(System.err);System.err.flush();
    failures.add(thr);

    if (completeOnFail) {
      completed();
    }
  }

  public boolean isCompleted() {
    return isCompleted;
  }

  public void addPayload(P payload) {
    results.add(payload);
  }

  /**
   * Marks the contract as completed and notifies all registered handlers.
   */
  public void completed() {
    // Handlers run on the calling thread. Each call notifies every handler again, including after
    // a failure has already completed the contract.
    isCompleted = true;
    for (CompletionHandler ch : handlers) {
      ch.completed(this);
    }
  }

  /**
   * Lets a waiting thread block until completion; Contractor.initiate uses it this way.
   */
  public static class Notifier<P> implements CompletionHandler {
    final Lock lock = new ReentrantLock();
    final Condition condition = lock.newCondition();
    /**
     * Written under the lock, and read by Contractor.initiate while it holds the same lock.
     */
    boolean hasCompleted = false;

    public Lock getLock() {
      return lock;
    }

    public Condition getCondition() {
      return condition;
    }

    public boolean hasCompleted() {
      return hasCompleted;
    }

    @Override
    public void completed(PrimaryContract pc) {
      lock.lock();
      try {
        hasCompleted = true;
        getCondition().signalAll();
      } finally {
        lock.unlock();
      }
    }
  }

}
