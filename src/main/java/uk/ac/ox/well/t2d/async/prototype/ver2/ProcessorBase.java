/*
 * Queues consume, complete and cancel requests as Command objects in a lock-free queue and drains
 * them on an Executor, with no more than concurrentExecutionMax runs at once. consume and cancel
 * enqueue a command and then call promptService, which takes a permit by compare-and-set on
 * executionCounter before submitting this same object as a Runnable. Each run takes one command,
 * passes it by type to the abstract consumeTask or cancelTask, gives its permit back, and prompts
 * again if commands remain. executor must be set before the first command arrives, because
 * promptService calls it directly.
 */
package uk.ac.ox.well.t2d.async.prototype.ver2;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;

public abstract class ProcessorBase<PI, PO> implements Processor<PI>, Runnable {

  /**
   * Instance of an Executor that will be used to execute the process.
   */
  protected Executor executor;

  /**
   * Instance of the Processor to pass the processed content along to.
   */
  protected Processor<PO> sinkService;

  /**
   * Maximum number of concurrent executions that should be run.
   */
  protected Integer concurrentExecutionMax = 5;

  /**
   * Queue of incoming commands.
   */
  protected Queue<Command> inQueue = new ConcurrentLinkedQueue<>();

  /**
   * Counter for the executions currently running.
   */
  protected AtomicInteger executionCounter = new AtomicInteger(0);

  public Executor getExecutor() {
    return executor;
  }

  public void setExecutor(Executor executor) {
    this.executor = executor;
  }

  public Processor<PO> getSinkService() {
    return sinkService;
  }

  public void setSinkService(Processor<PO> sinkService) {
    this.sinkService = sinkService;
  }

  @Override
  public void consume(Contract c, Bucket<PI> bucket, boolean endOfInput) {
    if (!endOfInput) {
      inQueue.add(new Command(Command.Type.CONSUME, c, bucket));
    } else {
      inQueue.add(new Command(Command.Type.COMPLETE, c, null));
    }

    promptService();
  }

  public void cancel(Contract c) {
    inQueue.add(new Command(Command.Type.CANCEL, c, null));
    promptService();
  }

  protected void promptService() {
    if (obtainPermitToExecute()) {
      executor.execute(this);
    }
  }

  /**
   * Atomically takes an execution slot unless the maximum is already reached.
   */
  protected boolean obtainPermitToExecute() {
    int count;
    do {
      // The limit is checked before the increment is attempted. With the default maximum of 5, a
      // count of 4 can become 5 and yields true, while a count of 5 returns false at once.
      if (concurrentExecutionMax <= (count = executionCounter.get())) {
        return false;
      }
    } while (!executionCounter.compareAndSet(count, count + 1));
    return true;
  }

  @Override
  public void run() {
    Command qc = inQueue.poll();

    // The command queued with this permit may already have been taken by another run, so the
    // permit is released even when there is no work.
    if (null == qc) {
      executionCounter.decrementAndGet();
      return;
    }

    try {
      task(qc);
    } finally {
      // The permit is released before the peek, so the re-prompt can get a slot. Commands whose
      // own prompt failed at the limit are started here.
      executionCounter.decrementAndGet();

      if (null != inQueue.peek()) {
        promptService();
      }
    }
  }

  protected void task(Command qc) {
    if (Command.Type.CONSUME.equals(qc.getType())) {
      consumeTask(qc.getContract(), qc.getBucket(), false);
    } else if (Command.Type.COMPLETE.equals(qc.getType())) {
      consumeTask(qc.getContract(), qc.getBucket(), true);
    } else if (Command.Type.CANCEL.equals(qc.getType())) {
      cancelTask(qc.getContract());
    } else {
      // An unknown type escapes to run, whose finally block still frees the permit.
      throw new RuntimeException("Unknown Command: " + qc.toString());
    }
  }

  protected abstract void consumeTask(Contract c, Bucket<PI> bucket, boolean endOfInput);

  protected abstract void cancelTask(Contract c);
}
