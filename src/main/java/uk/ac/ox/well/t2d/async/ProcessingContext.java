/*
 * Holds the state of one processing step: the incoming command, the output bucket and the last
 * result. A caller sets the command and output bucket, calls run, then reads getResult. clear
 * makes the object ready for reuse. run goes through three process overloads, and each overload
 * unwraps one layer, so a subclass overrides the level it needs. The innermost overload throws
 * unless a subclass overrides it.
 */
package uk.ac.ox.well.t2d.async;

import org.slf4j.Logger;

public abstract class ProcessingContext<PI,PO> {
    private Command<PI> command;
    private Bucket<PO> payloadOut;
    private ProcessingResult result;

    private int runCount = 0;

    public ProcessingContext() {
        this.command = null;
        this.payloadOut = null;
        // The result starts as FAILURE, so calling getResult before a successful run reports
        // failure.
        this.result = ProcessingResult.FAILURE;
    }

    public void setCommand(Command<PI> command) {
        this.command = command;
    }

    public void setPayloadOut(Bucket<PO> payloadOut) {
        this.payloadOut = payloadOut;
    }

    protected void initialize() throws Exception {}

    public void run() {
        try {
            // initialize runs only on the first run after construction or after clear; runCount
            // counts the runs since then.
            if (0 == runCount) {
                initialize();
            }
            ++runCount;
            this.result = process();
        }
        catch (Throwable thr) {
            getContract().fail(thr);
            this.result = ProcessingResult.FAILURE;
        }
    }

    public ProcessingResult getResult() {
        return result;
    }

    public void clear() {
        runCount = 0;
        this.command = null;
        this.payloadOut = null;
        this.result = ProcessingResult.FAILURE;
    }

    public ProcessingResult process()
            throws Exception {
        // Takes the payload of the input bucket and the end-of-input flag from the command, and
        // passes on the output bucket as it is.
        return process( getCommand().getBucket().getPayload(), getPayloadOut(), getCommand().isEndOfInput());
    }

    public ProcessingResult process(PI pi, Bucket<PO> bo, boolean endOfContract)
            throws Exception {
        return process( pi, bo.getPayload(), endOfContract);
    }

    public ProcessingResult process(PI pi, PO po, boolean endOfContract)
            throws Exception {
        throw new UnsupportedOperationException("Not implemented yet. Class=" + getClass());
    }

    public Command<PI> getCommand() {
        return command;
    }

    public Contract getContract() {
        if( null == command )
            throw new NullPointerException("Null Contract at class: " + this.getClass() );
        return command.getContract();
    }

    public Logger getLogger() {
        return command.getContract().getLogger();
    }


    public Bucket<PI> getPayloadIn() {
        return command.getBucket();
    }



    public Bucket<PO> getPayloadOut() {
        return payloadOut;
    }

    public boolean isEndOfContract() {
        return command.isEndOfInput();
    }

}
