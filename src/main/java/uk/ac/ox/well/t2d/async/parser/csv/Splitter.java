/*
 * Cuts each incoming character buffer of a contract into chunks with a chunker supplied by the
 * subclass. Each chunk is wrapped as a child bucket that views the input array, and it goes to the
 * downstream processor under a subcontract for its chunk index. Each context keeps its own
 * chunker, its contract group and a map from chunk index to subcontract. A chunk that spans
 * several buffers therefore reuses one subcontract across consume calls. When the contract ends,
 * the group is finalized on the last chunk and the record and character totals are written to the
 * contract.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.BucketMulticaster;
import uk.ac.ox.well.t2d.async.processors.NullPayloadManager;

public abstract class Splitter
    extends AbstractConveyor<Splitter.Context, CharBuffer, CharBuffer>
{
    /**
     * The first two keys go on each subcontract; the last two go on the split contract once it
     * ends.
     */
    public static final String CHUNK_INDEX_KEY = "Splitter.ChunkIndex";
    public static final String RECORD_OFFSET_KEY = "Splitter.RecordOffset";
    public static final String RECORD_COUNT_KEY = "Splitter.RecordCount";
    public static final String CHAR_COUNT_KEY = "Splitter.CharCount";

    public Splitter() {
        setPayloadManager(new NullPayloadManager<CharBuffer>());
    }

    @Override
    protected Context newContext() {
        // A fresh chunker per context keeps chunk numbering and line counts separate for each
        // contract.
        return new Context(newChunker());
    }

    protected abstract SplitterChunker newChunker();

    protected Processor getProcessor() {
        return this.processor;
    }

    @Override
    protected void processingCompleted(ProcessingResult result, Context context) {
        context.setPayloadOut(null);

        commandComplete(context.getCommand());

        // The context is dropped only after the buffer that ends the contract has been handled, so
        // chunk state survives between the buffers of one stream.
        if (context.isEndOfContract()) {
            removeContext(context.getContract());
        }

        prompt();
    }

    public class Context
        extends ProcessingContext<CharBuffer, CharBuffer>
    {
        SplitterChunker chnkr;
        ContractGroup contractGroup;
        Map<Integer, Contract> contractMap;

        public Context(SplitterChunker sc) {
            this.chnkr = sc;
        }

        @Override
        protected void initialize() {
            this.contractGroup = new ContractGroup(getContract());
            this.contractMap = new HashMap<Integer, Contract>();
            // Resetting the chunker restarts chunk numbering at 0 and the line count at 1 for the
            // new contract.
            this.chnkr.initialize();
        }

        @Override
        public void clear() {
            contractMap.clear();
            this.contractMap = null;
            this.contractGroup = null;
            this.chnkr.initialize();
        }

        @Override
        public ProcessingResult process() {
            CharBufferMulticaster mcaster = new CharBufferMulticaster(this);

            // LineEndingChunker clears and refills the same list on every scan, so the list must
            // be used up before the next call.
            List<ChunkSubsequence> chunks = chnkr.scan(getPayloadIn().getPayload(), isEndOfContract());

            for (int i = 0; i < chunks.size(); ++i)
            {
                boolean isLastInList = i + 1 >= chunks.size();
                ChunkSubsequence chunk =  chunks.get(i);

                Contract sc = getSubcontract(chunk);
                Bucket<CharBuffer> bckt = mcaster.newChildBucket(chunk);

                // If this is the last chunk in the list and it's the end of the Split stream contract, finalize the contract group.
                if (isEndOfContract() && isLastInList) {
                    contractGroup.setFinalize();
                }

                // The last argument is true only for the piece that finishes its chunk; earlier
                // pieces of a chunk split across buffers pass false.
                Splitter.this.getProcessor().consume(sc, bckt, chunk.isEndOfChunk());
            }

            if (isEndOfContract()) {
                // These totals are complete only at the end. For example, the input "a\nb\n"
                // raises the line count from 1 to 3, and the trailing line feed takes it back to
                // 2.
                this.getContract().put(RECORD_COUNT_KEY, chnkr.getTotalRecordCount());
                this.getContract().put(CHAR_COUNT_KEY, chnkr.getTotalCharCount());
            }

            return ProcessingResult.BOTH_COMPLETE;
        }

        /**
         * The record offset comes from the first piece seen for a chunk. For example, with 1000
         * lines per chunk, chunk 2 records offset 2000.
         */
        public Contract getSubcontract(ChunkSubsequence chunk) {
            Contract c = contractMap.get(chunk.getChunkIndex());
            if (null == c) {
                // Created without the finalization property; the contract group handles finalization.
                c = contractGroup.newContract(false);
                c.put(CHUNK_INDEX_KEY, chunk.getChunkIndex());
                c.put(RECORD_OFFSET_KEY, chunk.getRecordOffset());
                contractMap.put(chunk.getChunkIndex(), c);
            }
            return c;
        }
    }

    public class CharBufferMulticaster
        extends BucketMulticaster<CharBuffer, CharBuffer>
    {
        /**
         * This is the context's output payload; it is recycled together with the parent bucket.
         */
        Bucket<CharBuffer> dummyBucket;

        public CharBufferMulticaster(Context cxt) {
            super(cxt.getPayloadIn());
            this.dummyBucket = cxt.getPayloadOut();
        }

        @Override
        protected void recycleParent() {
            super.recycleParent();

            dummyBucket.recycle();
        }

        /**
         * CharBuffer.wrap shares the array without copying it. The flag is set once a child
         * reaches the array's end, for example offset 60 plus length 40 with an array of length
         * 100.
         */
        public Bucket<CharBuffer> newChildBucket(char[] carray, int offset, int length) {
            CharBuffer cbuf = CharBuffer.wrap(carray, offset, length);
            ChildBucket cb = new ChildBucket(cbuf);
            children.add(cb);
            if (offset + length >= carray.length) {
                isFinalized = true;
            }
            return cb;
        }

        public Bucket<CharBuffer> newChildBucket(ChunkSubsequence cs) {
            return newChildBucket(cs.getCharArray(), cs.getOffset(), cs.getLength());
        }
    }

}
// end of class Splitter
