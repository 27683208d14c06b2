package uk.ac.ox.well.t2d.async.contracts;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Command;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 *
 * A Processor deeveloped to allow multiple threads of exeuctor activity preparing payloads for 
 * single threaded activities that are the final calls in such a process.  Multiple paths in a logic
 * tree can be lined up and when the tree merges down to a single path the inititiating 
 * SerialMultiplexer block should be set as the input edge to the SerialMultiPlexer.  When allowed
 * to run with multiple threads available to execute this will allow effective use of the extra
 * threads and allow some speed up.  Be careful when using over multiple SerialMultiplexer enabled routes
 * as the total number of contexts and buckets available will and should be limited to the 
 * capacity the block needs to operate, except for the PrimaryContract which is the completion contract
 * for the system as a whole, but will be the invoked contract on the starting blocks.   The ultimate
 * problem that will arise is that you run out of buckets before the higher level payloads have actually been
 * allocated.  This will create an exception condition and, at least with the first issue, you will either
 * need to rework your contracts to make them smaller and more manageable or give them access to be able to split
 * themselves down into smaller items.
 *
 * @param <P> Payload.class
 */
public class SerialMultiplexer<P> extends AbstractConveyor
{
    /**
     * Each incoming command is run in a SerialMplexContext, which forwards it as its own outgoing
     * contract.
     */
    @Override
    protected SerialMplexContext newContext()
    {
        return new SerialMplexContext();
    }
    
    @Override
    protected void process(ProcessingContext cxt)
    {
        // No work is done here beyond running the context; completion is signalled later from
        // BucketWrapper.recycle.
        cxt.run();
    }

    /**
     * @see uk.ac.ox.well.t2d.async.processors.AbstractConveyor#newBucket()
     */
    @SuppressWarnings("unchecked")
    @Override
    protected Bucket<P> newBucket()
    {
        // Every bucket this block hands out is a BucketWrapper, and SerialMplexContext.process
        // casts it back, so any other bucket type would fail there.
        return (Bucket<P>) new BucketWrapper();
    }

    /**
     * <p>A wrapper for the underlying bucket from the incoming contract.   The method recycle of this 
     * bucket is invaked once the outgoing contract from the SerialMultiplexer's contract group 
     * to the next block has been processed and the SerialMultiplexer has the opportunity to
     * reclaim the Bucket that was used on the incoming contract. <p>
     * <p>This is somewhat subtle, so I will expand.  
     * <ul>
     * <li> A series of contracts come in to the SerialMultiplexer and a series of new contracts are 
     * sent out mirroring into a ContractGroup, each contract going out is the same contract as the incoming
     * contract with an extra degree of separation being added</li>
     * <li> This gives a straight 1 to 1 relation between incoming and outgoing contracts just as would
     * normally be expected from any normal block</li>
     * <li> The bucket of our incoming Contract is recycled when our outgoing Contract completes</li>
     * <li> When the PrimaryContract completes all contracts in the block prior have completed and their 
     * buckets are recycled automatically too</li>
     * <li> As the threads that are downstream complete their contracts the Buckets get recycled back to
     * this block and each one will automatically launch a new execution context to match, preparing the new
     * Bucket and the contract received and steering it down into the downstream processing pipeline</li>
     * </ul>   
     */
    protected class BucketWrapper implements Bucket
    {
        Command command;
        Bucket bucketIn;
        /**
         * @param cmd
         * @param bi
         */
        @SuppressWarnings("unchecked")
        public void setup(Command<P> cmd, Bucket<P> bi)
        {
            this.command = cmd;
            this.bucketIn = bi;
        }
        /**
         * <ul>
         * <li> Recycle the input bucket, propagating the recycle method onwards </li>
         * <li> Set the bucketIn reference to Null to facilitate GC </li>
         * <li> Inject a complete command to the SerialMplex so it knows the contract has been completed</li>
         * <li> Check the contract to see if it is ended, in which case the contract is removed
         * from the managed list in SerialMux and its contract removed</li>
         * <li> Remove the command and allow that to be GC'ed</li>
         * <li> Return this wrapper to the Bucket manager to be made available to prepare more Buckets
         * as necesssary</li>
         * <li> Prompt the SerialMplex to allow it to determine if more Contracts can now be processed</li>
         * </ul>
         * @see uk.ac.ox.well.t2d.async.Bucket#recycle()
         */
        @Override
        public void recycle()
        {
            // The incoming bucket is recycled first, and the reference is cleared so getPayload
            // returns null from now on.
            bucketIn.recycle();
            bucketIn = null;

            // This must run before the command is cleared below, because the completion and
            // end-of-input checks both read it.
            commandComplete(command);
            if(command.isEndOfInput())
            {
                // The context for the contract is removed only once its final command has come
                // back.
                removeContext(command.getContract());
            }
            command = null;
            // The wrapper goes back to the bucket manager only after both references are cleared,
            // so a reused wrapper starts empty. The prompt follows, so the freed bucket can start
            // the next context.
            bucketManager.replace(this);
            prompt();
        }
        
        /**
         * @see uk.ac.ox.well.t2d.async.Bucket#getPayload()
         */
        @Override
        public Object getPayload()
        {
            // This is null before setup and after recycle; the wrapper never holds a payload of
            // its own.
            if(null == bucketIn)
            {
                return null;
            }
            return bucketIn.getPayload();
        }
        
        /**
         * Do Nothing
         * @see uk.ac.ox.well.t2d.async.Bucket#setPayload(java.lang.Object)
         */
        @Override
        public void setPayload(Object payload)
        {
        }
    }

    /**
     * <p>SerialMplexContext fires off {@link Command}s within the Contract's descendent ContractGroup.
     * These fire off into the immediate downstream processor.</p>
     */
    public class SerialMplexContext extends ProcessingContext
    {
        Contract contractOut;
        ContractGroup contractGroup;
         @Override
        public void clear()
        {
             super.clear();
             contractGroup = null;
             contractOut = null;
        }
        
        @Override
        protected void initialize() throws Exception
        {
            // One ContractGroup is made per incoming contract, and every outgoing contract for it
            // comes from this group.
            contractGroup = new ContractGroup(getContract());
            contractOut = null;
        }
        
        @Override
        public ProcessingResult process() throws Exception
        {
            @SuppressWarnings("unchecked")
            BucketWrapper bw = (BucketWrapper) getPayloadOut();
            // This binds the incoming command and bucket to the wrapper, so recycling the wrapper
            // later releases both.
            bw.setup(getCommand(), getPayloadIn());

            // The outgoing contract is flagged as ending exactly when the incoming contract has
            // reached its end.
            contractOut = contractGroup.newContract(isEndOfContract());
            /*
             * This block does not recycle the out bucket, that is managed
             * automatically by the BucketWrapper once it has been inserted
             * in to the pipeline in the next step
             */
            setPayloadOut(null);
            // Each outgoing contract carries a single bucket, so it is sent already marked as end
            // of input.
            processor.consume(contractOut, bw, true);

            // The context reports neither completion itself; that happens when downstream recycles
            // the wrapper.
            return ProcessingResult.NEITHER_COMPLETE;
        }
    }
}
