/*
 * Re-encodes parsed BED input into a new BED layout. The context builds a BedWriter from contract
 * values (the output bim list, fam list and order), and the parser feeds every call into it by id.
 * Bytes leave only at end of contract as one buffer holding the whole matrix; calls for ids not in
 * the output lists are dropped.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.nio.ByteBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.GenotypeProperties;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class SimpleBedTransformer extends AbstractConveyor<SimpleBedTransformer.Context, ByteBuffer, ByteBuffer> {
    @Override
    protected Context newContext() {
        return new Context();
    }

    public class Context extends BedParsingContext<ByteBuffer> {
        protected BedWriter handler;

        @Override
        public void initialize() throws Exception {
            super.initialize();
            handler = new BedWriter();
            // The cast is unchecked: a list of some other element type fails only later, when the
            // entries are used.
            List<BimEntry> beList = (List<BimEntry>)getContract().get("BedConstants.OutBimList");
            if (null == beList) {
                throw new RuntimeException("No Output Bim List Specified.");
            }
            handler.setBimList(beList);

            List<FamEntry> feList = (List<FamEntry>)getContract().get("BedConstants.OutFamList");
            if (null == feList) {
                throw new RuntimeException("No Output Fam List Specified.");
            }
            handler.setFamList(feList);

            // The order is read from the gt_output_order property; without it the context cannot
            // lay out bytes, so it fails here.
            BedConstants.Order ord = GenotypeProperties.orderValueOf(getContract(), "gt_output_order");
            if (null == ord) {
                throw new RuntimeException("No Output Order Specified.");
            }
            handler.setOrder(ord);
        }

        @Override
        public void clear() {
            // The handler is dropped, so initialize must run again before the next process call.
            handler = null;
        }

        @Override
        public ProcessingResult process(ByteBuffer input, Bucket<ByteBuffer> output, boolean endOfContract) throws Exception {
            while (input.hasRemaining()) {
                handleByte(input.get());
            }

            //At the end of the contract, output the written bytes
            if (endOfContract) {
                // This buffer holds calls gathered across every input buffer of the contract, not
                // just the last one.
                output.setPayload(handler.getBytes());
                return ProcessingResult.BOTH_COMPLETE;
            }
            // Until end of contract nothing is emitted; the input is only marked consumed.
            return ProcessingResult.INPUT_COMPLETE;
        }

        @Override
        public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
            BimEntry bim = meta.getBimList().get(snpIndex);
            FamEntry fam = meta.getFamList().get(sampleIndex);
            // Null is passed as the output buffer because BedWriter.handleCall ignores it and
            // writes into its own buffer.
            handler.handleCall(fam, bim, call, null);
        }
    }
}
