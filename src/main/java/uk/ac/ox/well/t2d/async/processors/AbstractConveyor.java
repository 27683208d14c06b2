/*
 * Runs a subclass's per-contract processing context on an executor, pairing each queued input
 * command with an output bucket from a fixed pool. consume queues a command, and prompt drains the
 * queue through poll. poll hands out work only when the command's contract can get an output
 * bucket; otherwise it puts the command back at the head. After each run, processingCompleted
 * sends finished output downstream, completes or requeues the command, and prompts again; returned
 * buckets also prompt through BucketImpl.recycle. The executor and processor must be set, and
 * commence called, before input arrives.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.concurrent.ExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;

public abstract class AbstractConveyor<CX extends ProcessingContext<PI, PO>, PI, PO>
        implements Node<PI, PO>, Configurable {
    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    protected ExecutorService executor;

    /**
     * Size of the output pool built by commence. A bucket stays bound to the contract that first
     * took it until that contract is finished and the bucket has come back. So with the default of
     * 1, a second contract's commands wait for the first contract's bucket to be released.
     */
    protected int bucketCount;

    protected Processor<PO> processor;
    protected PayloadManager<PO> payloadManager;
    protected ProcessingContextManager contextManager;
    protected BucketManager bucketManager;

    protected CommandQueue<PI> commandQueue;

    public AbstractConveyor() {
        this(new SerialCommandQueue<PI>());
    }

    public AbstractConveyor(CommandQueue<PI> q) {
        commandQueue = q;
        bucketManager = new BucketManager();
        contextManager = new ProcessingContextManager();
        payloadManager = new NullPayloadManager<PO>();
        this.bucketCount = 1;
    }

    public CommandQueue<PI> getCommandQueue() {
        return commandQueue;
    }

    public void setCommandQueue(CommandQueue<PI> q) {
        commandQueue = q;
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    public void setExecutorService(ExecutorService executor) {
        this.executor = executor;
    }

    public void setBucketCount(int bucketCount) {
        this.bucketCount = bucketCount;
    }

    public void setProcessor(Processor<PO> processor) {
        this.processor = processor;
    }

    public PayloadManager<PO> getPayloadManager() {
        return payloadManager;
    }

    public void setPayloadManager(PayloadManager<PO> factory) {
        payloadManager = factory;
    }

    // Creates bucketCount output buckets, each with a fresh payload
    public void commence() {
        for (int i = 0; i < bucketCount; i++) {
            Bucket<PO> bkt = newBucket();
            PO payload = payloadManager.newPayload();
            bkt.setPayload(payload);
            bucketManager.add(bkt);
        }
    }

    public void close() {
        for (Bucket b : bucketManager.getBuckets()) {
            PO po = (PO) b.getPayload();
            payloadManager.closePayload(po);
        }
    }

    /**
     * The end-of-input flag picks the COMPLETE type, which lets the command queue drop the
     * contract's entry once that last command is done.
     */
    public void consume(Contract c, Bucket<PI> b, boolean endOfInput) {
        if (!endOfInput)
            commandAdd(new Command<PI>(Command.Type.CONSUME, c, b));
        else
            commandAdd(new Command<PI>(Command.Type.COMPLETE, c, b));

        prompt();
    }

    /**
     * Keeps dispatching until poll returns null. That happens when no contract has a runnable
     * command, or when the head command could not get an output bucket.
     */
    public void prompt() {
        ExecutorRunnable runnable;

        while (true) {
            runnable = poll();
            if (null == runnable)
                return;
            execute(runnable);
        }
    }

    protected void execute(Runnable r) {
        executor.execute(r);
    }

    protected synchronized ExecutorRunnable poll() {
        Command<PI> cmd = commandPoll();

        if (null == cmd)
            return null;

        CX cxt = getContext(cmd.getContract());
        // A context keeps its output bucket across runs until the output is sent on, so only a
        // context without one asks the bucket manager for another.
        if (null == cxt.getPayloadOut()) {
            Bucket<PO> bkt = pollBucket(cmd.getContract());
            cxt.setPayloadOut(bkt);
        }

        if (null == cxt.getPayloadOut()) {
            // Putting the command back at the head also clears the contract's executing mark. The
            // same command is then retried when a bucket is recycled and prompt runs again.
            commandAddFirst(cmd);
            return null;
        } else {
            cxt.setCommand(cmd);
            return new ExecutorRunnable(cxt);
        }
    }

    protected Bucket<PO> pollBucket(Contract c) {
        return bucketManager.poll(c);
    }

    protected synchronized void recycleBucket(BucketImpl impl) {
        impl.setPayload(payloadManager.resetPayload(impl.getPayload()));
        bucketManager.replace(impl);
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

    protected abstract CX newContext();

    protected CX getContext(Contract c) {
        if (null != contextManager) {
            return contextManager.getContext(c);
        } else
            throw new NullPointerException("ContextManager has not been set");
    }

    /**
     * Besides dropping the context, marks the contract fully assigned, so its buckets go back to
     * the free pool once all of them have been returned.
     */
    protected synchronized void removeContext(Contract c) {
        if (null != contextManager) {
            contextManager.removeContext(c);
            bucketManager.setFullyAssigned(c);
        } else
            throw new NullPointerException("ContextManager has not been set");
    }

    protected void process(CX cxt) {
        cxt.run();
        ProcessingResult result = cxt.getResult();
        processingCompleted(result, cxt);
    }

    /**
     * Example: a CollectionSerializer run with items left returns OUTPUT_COMPLETE, so the output
     * goes downstream with endOfStream false and the same command is requeued to emit the next
     * item. Its last item returns BOTH_COMPLETE, so the input is recycled and the command
     * completed. If the context also reports end of contract, the output is final and the context
     * is removed.
     */
    protected void processingCompleted(ProcessingResult result, CX context) {
        if (ProcessingResult.NEITHER_COMPLETE.equals(result)) {
            return;
        }

        boolean isFinalOutput = (context.isEndOfContract() && result.isInputComplete());

        if (result.isOutputComplete()) {
            processOutput(context, isFinalOutput);
        }

        if (result.isInputComplete()) {
            context.getPayloadIn().recycle();
            commandComplete(context.getCommand());
        } else {
            commandAddFirst(context.getCommand());
        }

        // On failure both buckets are recycled and the output reference cleared, so no later run
        // reuses them, and the contract's context is discarded.
        if (result.isFailure()) {
            context.getPayloadIn().recycle();
            context.getPayloadOut().recycle();
            context.setPayloadOut(null);
            removeContext(context.getContract());
        }

        if (isFinalOutput) removeContext(context.getContract());

        prompt();
    }

    protected void processingFailed(CX context, Throwable thr) {
        context.getContract().fail(thr);
        processingCompleted(ProcessingResult.FAILURE, context);
    }

    /**
     * Clearing the reference makes the next poll for this contract fetch a bucket. The one passed
     * on comes back when downstream calls recycle on it.
     */
    protected void processOutput(CX context, boolean endOfStream) {
        processor.consume(context.getContract(), context.getPayloadOut(), endOfStream);
        context.setPayloadOut(null);
    }

    protected Bucket<PO> newBucket() {
        return new BucketImpl();
    }

    /**
     * Output bucket whose recycle resets its payload and returns it to its contract's available
     * queue. It then prompts, since a waiting command may now get it.
     */
    protected class BucketImpl extends BucketBase<PO> {
        public void recycle() {
            AbstractConveyor.this.recycleBucket(this);
            AbstractConveyor.this.prompt();
        }
    }

    public class ExecutorRunnable implements Runnable {
        CX cxt;

        public ExecutorRunnable(CX processingContext) {
            cxt = processingContext;
        }

        public void run() {
            AbstractConveyor.this.process(cxt);
        }
    }

    /**
     * Makes one context per contract through the conveyor's newContext and clears it when the
     * contract is removed.
     */
    public class ProcessingContextManager extends ContextManager<CX> {
        protected CX newContext(Contract c) {
            return AbstractConveyor.this.newContext();
        }

        protected void clearContext(CX context) {
            context.clear();
        }
    }
}
