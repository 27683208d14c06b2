/*
 * Serialises commands for each Contract while letting up to concurrentExecutionMax different
 * contracts run at once, forwarding each command to a wrapped Processor. consume and cancel append
 * a Command to that contract's queue in qMap. prompt then keeps asking pollCommand for work and
 * submits each result as an ExecutorRunnable. Because pollCommand skips contracts already in
 * currentlyExecuting, a contract never has two commands in flight. When a runnable ends,
 * completeCommand frees its contract, discards the queue after COMPLETE or CANCEL, and prompts
 * again. qMap and currentlyExecuting are only touched under the instance lock.
 */
package uk.ac.ox.well.t2d.async.prototype.ver2;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;

public class Regulator<P> implements Processor<P> {

  /**
   * Contracts that currently have a command executing.
   */
  protected Set<Contract> currentlyExecuting = new HashSet<>();

  /**
   * Per-contract queues of commands.
   */
  protected LinkedHashMap<Contract, Queue<Command>> qMap = new LinkedHashMap<>();

  /**
   * Maximum number of concurrent executions that should be run.
   */
  protected Integer concurrentExecutionMax = 1;

  /**
   * Instance of an Executor that will be used to execute the process.
   */
  protected Executor executor;

  /**
   * Instance of the Processor to be regulated.
   */
  protected Processor<P> processor;

  public void setConcurrentExecutionMax(Integer m) {
    concurrentExecutionMax = m;
  }

  public void setExecutor(Executor e) {
    executor = e;
  }

  public void setProcessor(Processor<P> p) {
    processor = p;
  }

  @Override
  public void commence() {
    processor.commence();
  }

  @Override
  public void close() {

  }

  @Override
  public void consume(Contract c, Bucket<P> b, boolean isEndOfInput) {
    if (!isEndOfInput) {
      queueCommand(new Command(Command.Type.CONSUME, c, b));
    } else {
      // The final bucket stays on the COMPLETE command and reaches the processor with endOfInput
      // set to true.
      queueCommand(new Command(Command.Type.COMPLETE, c, b));
    }
    prompt();
  }

  public void cancel(Contract c) {
    queueCommand(new Command(Command.Type.CANCEL, c, null));
    prompt();
  }

  public synchronized void queueCommand(Command c) {
    Queue<Command> q = qMap.get(c.getContract());

    // The first command for a contract creates its queue. Contracts are map keys, so their equals
    // and hashCode decide which commands share a queue.
    if (null == q) {
      q = newQueue();
      qMap.put(c.getContract(), q);
    }

    q.add(c);
  }

  public Queue<Command> newQueue() {
    return new ConcurrentLinkedQueue<>();
  }

  public void prompt() {
    Command command;
    while (null != (command = pollCommand())) {
      executor.execute(new ExecutorRunnable(command));
    }
  }

  /**
   * Takes the next command of a contract that is not already executing,
   * as long as the execution limit is not reached.
   */
  protected synchronized Command pollCommand() {
    // This counts contracts, not commands. With the default of 1, only one contract is served at a
    // time overall.
    if (concurrentExecutionMax <= currentlyExecuting.size()) {
      return null;
    }

    // LinkedHashMap iterates in insertion order, so contracts that queued earlier are served
    // first.
    for (Map.Entry<Contract, Queue<Command>> e : qMap.entrySet()) {

      if (currentlyExecuting.contains(e.getKey())) {
        continue;
      }

      if (e.getValue().isEmpty()) {
        continue;
      }

      // The contract is marked before the command is returned, so any later poll skips it until
      // completeCommand frees it.
      currentlyExecuting.add(e.getKey());
      return e.getValue().remove();
    }

    return null;
  }

  protected void switchCommand(Command qc) {
    if (Command.Type.CONSUME.equals(qc.getType())) {
      processor.consume(qc.getContract(), qc.getBucket(), false);
    } else if (Command.Type.COMPLETE.equals(qc.getType())) {
      processor.consume(qc.getContract(), qc.getBucket(), true);
    } else if (Command.Type.CANCEL.equals(qc.getType())) {
      // For a processor that is not a ProcessorBase, a CANCEL command makes no call, but
      // completeCommand still frees and removes the contract.
      if (processor instanceof ProcessorBase) {
        ((ProcessorBase<P, ?>) processor).cancel(qc.getContract());
      }
    } else {
      throw new RuntimeException("Unknown Command: " + qc.toString());
    }
  }

  public synchronized void completeCommand(Command qc) {
    currentlyExecuting.remove(qc.getContract());

    // Removing the queue also drops any commands still waiting for that contract. A later command
    // for the same contract starts a fresh queue.
    if (Command.Type.COMPLETE.equals(qc.getType()) || Command.Type.CANCEL.equals(qc.getType())) {
      qMap.remove(qc.getContract());
    }

    prompt();
  }

  public class ExecutorRunnable implements Runnable {

    Command command;

    public ExecutorRunnable(Command qc) {
      this.command = qc;
    }

    @Override
    public void run() {
      try {
        switchCommand(command);
      } finally {
        // The finally block frees the contract even when the processor throws. Without it, the
        // contract would stay in currentlyExecuting and its queue would never be polled again.
        completeCommand(command);
      }
    }
  }
}
