/*
 * A Processor that turns each consume call into a Command, holds it in a CommandQueue (a
 * SerialCommandQueue by default) and runs queued commands on an ExecutorService together with a
 * per-contract context of type CX. prompt drains poll, which pairs the next command with the
 * context that the ContextManager supplies, backed by the subclass's newContext. Each
 * AbstractProcessorRunnable calls the abstract process and then processingCompleted, which drops
 * the context after end of input and prompts again. All access to the queue goes through methods
 * synchronized on the instance, and executor must be set before consume is called.
 */
package uk.ac.ox.well.t2d.async.prototype.ver3;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.processors.CommandQueue;
import uk.ac.ox.well.t2d.async.processors.ContextManager;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue;

public abstract class AbstractProcessor<CX, PI> implements Processor<PI> {

  /**
   * Logger for the class.
   */
  protected Logger logger = LoggerFactory.getLogger(getClass());

  /**
   * Instance of an Executor that will be used to execute the process.
   */
  protected ExecutorService executor;

  /**
   * Instance of the Processor to pass the processed content along to.
   */
  protected Processor processor;

  /**
   * Context manager
   */
  protected ContextManager<CX> contextManager;

  /**
   * Queue of commands.
   */
  protected CommandQueue<PI> commandQueue = new SerialCommandQueue();

  public AbstractProcessor() {
    contextManager = new AbstractProcessorContextManager();
  }

  public ExecutorService getExecutorService() {
    return executor;
  }

  public void setExecutorService(ExecutorService executor) {
    this.executor = executor;
  }

  public void setProcessor(Processor processor) {
    this.processor = processor;
  }

  @Override
  public void commence() {

  }

  @Override
  public void close() {

  }

  @Override
  public void consume(Contract c, Bucket<PI> bucket, boolean endOfInput) {
    if (!endOfInput) {
      commandAdd(new Command(Command.Type.CONSUME, c, bucket));
    } else {
      commandAdd(new Command(Command.Type.COMPLETE, c, bucket));
    }

    prompt();
  }

  public void prompt() {
    AbstractProcessorRunnable runnable;
    // The loop continues until the queue yields no command, submitting one runnable for each
    // command it hands out.
    while (null != (runnable = poll())) {
      execute(runnable);
    }
  }

  protected void execute(Runnable r) {
    executor.execute(r);
  }

  protected synchronized AbstractProcessorRunnable poll() {
    Command<PI> cmd = commandPoll();
    if (null == cmd) {
      return null;
    }

    // The context is looked up under the same lock as the queue poll, so the command and its
    // context are picked together.
    CX cxt = getContext(cmd.getContract());
    return new AbstractProcessorRunnable(cxt, cmd);
  }

  public synchronized Command<PI> commandPoll() {
    return commandQueue.poll();
  }

  public synchronized void commandAdd(Command<PI> cmd) {
    commandQueue.queue(cmd);
  }

  public synchronized void commandAddFirst(Command<PI> cmd) {
    commandQueue.requeue(cmd);
  }

  public synchronized void commandComplete(Command<PI> cmd) {
    commandQueue.complete(cmd);
  }

  abstract protected CX newContext(Contract c);

  protected CX getContext(Contract c) {
    if (null != contextManager) {
      return contextManager.getContext(c);
    } else {
      // The constructor installs a context manager, so this branch is only reached if the field is
      // later cleared.
      throw new NullPointerException("ContextManager has not been set");
    }
  }

  protected void removeContext(Contract c) {
    if (null != contextManager) {
      contextManager.removeContext(c);
    } else {
      throw new NullPointerException("ContextManager has not been set");
    }
  }

  abstract protected void process(CX cxt, Bucket<PI> bin, boolean endOfInput) throws Exception;

  protected void processingCompleted(Command<PI> cmd) {
    // The context is removed only after the end-of-input command has been processed, so it lasts
    // across every bucket of one contract up to the last.
    if (cmd.isEndOfInput()) {
      removeContext(cmd.getContract());
    }

    // Prompting after each command picks up any work the queue would not hand out earlier.
    prompt();
  }

  /**
   * Runnable that executes a unit of work.
   */
  public class AbstractProcessorRunnable implements Runnable {

    // instance variables
    private Command<PI> cmd;
    private CX cxt;

    public AbstractProcessorRunnable(CX processingContext, Command<PI> command) {
      cxt = processingContext;
      cmd = command;
    }

    @Override
    public void run() {
      try {
        process(cxt, cmd.getBucket(), cmd.isEndOfInput());
        processingCompleted(cmd);
      } catch (Exception e) {
        // On failure the contract is told, and processingCompleted is skipped, so the context is
        // not removed and no new prompt is made from this run.
        cmd.getContract().fail(e);
      }
    }
  }

  public class AbstractProcessorContextManager extends ContextManager<CX> {

    protected CX newContext(Contract contract) {
      return AbstractProcessor.this.newContext(contract);
    }
  }
}
