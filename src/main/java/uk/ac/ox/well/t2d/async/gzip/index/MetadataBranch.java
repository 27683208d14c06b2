/*
 * Splits each sibling-contract stream into two sibling contracts under a new group made for each
 * parent contract. Each bucket goes on to the next processor under the core contract, while the
 * properties of each finished sub-contract are copied and batched for the metadata processor under
 * the meta contract. Contexts are keyed by parent contract id and dropped once the parent's group
 * has completed.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class MetadataBranch<PI> extends Demultiplexer<PI> {
    /**
     * Keyed by parent contract id; LinkedHashMap keeps contexts in creation order.
     */
    public Map<String, MetadataBranch<PI>.Context> cxtMap = new LinkedHashMap<>();

    protected Processor<Map> metaProcessor;
    /**
     * Zero or less turns off size-based flushing, so batches are sent only when the parent ends.
     */
    protected int maxBatchSize = 1000;

    public MetadataBranch setMetadataProcessor(Processor<Map> metadataProcessor) {
        this.metaProcessor = metadataProcessor;
        return this;
    }

    public MetadataBranch setMaxSize(int mxsz) {
        this.maxBatchSize = mxsz;
        return this;
    }

    @Override
    public synchronized void consume(Contract contract, Bucket<PI> bin, boolean endOfInput) {
        if (! (contract instanceof ContractGroup.SiblingContract)) {
            contract.fail(new ClassCastException("Expecting a SiblingContract. found: " + contract.getClass()));
            return;
        }

        ContractGroup.SiblingContract sc = (ContractGroup.SiblingContract) contract;

        ContractGroup grp = sc.getGroup();
        // The sibling is marked complete before the group is checked, so the last sibling's own
        // end makes the parent count as finished here.
        if (endOfInput) grp.complete(sc);
        boolean parentEndOfInput = grp.isCompleted();

        Context cxt = getContext(contract.getSuperContract());
        cxt.consume(sc, bin, endOfInput, parentEndOfInput);

        if (parentEndOfInput) removeContext(contract.getSuperContract());
    }

    protected synchronized Context getContext(Contract parent) {
        Context cxt = cxtMap.get(parent.getId());
        if (null == cxt) {
            cxt = newContext(parent);
            cxtMap.put(parent.getId(), cxt);
        }
        return cxt;
    }

    protected synchronized void removeContext(Contract parent) {
        cxtMap.remove(parent.getId());
    }

    protected Context newContext(Contract parent) {
        return new Context(parent);
    }

    protected class Context {
        ContractGroup.SiblingContract coreContract;
        ContractGroup.SiblingContract metaContract;
        ArrayList<Map> batcher;

        public Context(Contract parent) {
            ContractGroup grp = new ContractGroup(parent);
            coreContract = grp.newContract(false);
            metaContract = grp.newContract(true);

            batcher = new ArrayList<>();
        }

        public void consume(ContractGroup.SiblingContract sc, Bucket bin, boolean subContractEndOfStream, boolean parentContractEndOfStream) {
            processor.consume(coreContract, bin, parentContractEndOfStream);

            if (subContractEndOfStream) {
                HashMap hm = new HashMap<>();
                // Copied into a plain map, so the batch holds this sub-contract's properties as a
                // map of its own.
                hm.putAll(sc);
                batcher.add(hm);
            }

            // Example with maxBatchSize 100: the hundredth finished sub-contract flushes 100 maps,
            // and the parent's end flushes whatever remains, even an empty list.
            if (parentContractEndOfStream || ((0 < maxBatchSize) && (maxBatchSize <= batcher.size()))) {
                metaProcessor.consume(metaContract, new BucketBase(batcher), parentContractEndOfStream);

                // A new list rather than clear(), because the bucket just sent still holds the old
                // one.
                batcher = new ArrayList<>();
            }
        }
    }//end ofInnerClass
}
