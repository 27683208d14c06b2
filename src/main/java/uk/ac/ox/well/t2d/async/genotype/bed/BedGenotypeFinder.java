/*
 * Turns parsed BED calls into lines of tab-separated text that pair minor allele genotype data
 * with BED alleles. The context gathers lines in a StringBuilder while the parser invokes
 * handleCall, and each process call then flushes whatever has built up. The header is written once
 * per context, before the first matching line. The rig shows the needed order: the genotype list
 * is loaded and indexed before the BED data reaches this conveyor, because initialize fails
 * without the index.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.ped.tools.GenotypeIndex;
import uk.ac.ox.well.t2d.async.ped.tools.MinorAlleleGenotype;
import uk.ac.ox.well.t2d.async.ped.tools.MinorAlleleGenotypeLdrBlck;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class BedGenotypeFinder extends AbstractConveyor<BedGenotypeFinder.BedContext, ByteBuffer, CharBuffer> {
    /*
        Parses the bed bytes and looks each call up in the minor allele genotype index
        (by chromosome, position and individual id).
        For every match, outputs the minor allele genotype followed by the bed alleles.
    */

    @Override
    protected BedContext newContext() {
        return new BedContext();
    }

    public class BedContext extends BedParsingContext<CharBuffer> {
        /**
         * Starts false and is never reset, not even by clear, so a context writes the header at
         * most once.
         */
        boolean isHeaderWritten;
        GenotypeIndex idx;
        StringBuilder builder = new StringBuilder();

        @Override
        public void initialize() throws Exception {
            super.initialize();
            // The index must already be on the contract under this key, put there by an earlier
            // processor such as the indexer in the rig.
            idx = (GenotypeIndex)getContract().get("MinorAlleleGenotype.Index");
            if (null == idx) {
                throw new RequiredPropertyValueNotFound("MinorAlleleGenotype.Index");
            }
        }

        @Override
        public void clear() {
            // Only pending text is dropped here; the header flag survives, so the header is not
            // written again.
            builder.setLength(0);
        }

        @Override
        public ProcessingResult process(ByteBuffer input, Bucket<CharBuffer> output, boolean endOfContract) throws Exception {
            // The whole buffer is drained byte by byte, and each completed call reaches handleCall
            // through the parser.
            while (input.hasRemaining()) {
                handleByte(input.get());
            }

            //While there is data in the buffer, output
            if (0 != builder.length()) {
                output.setPayload(toCharBuffer());
            }
            return ProcessingResult.BOTH_COMPLETE;
        }

        @Override
        public void  handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
            // The indices the parser supplies are positions in the input metadata lists, so they
            // look up the entries directly.
            BimEntry bim = meta.getBimList().get(snpIndex);
            FamEntry fam = meta.getFamList().get(sampleIndex);
            // A null result means the index has no genotype for this chromosome, position and
            // individual, so the call is skipped silently.
            MinorAlleleGenotype mag = (MinorAlleleGenotype)idx.get(bim.getChromosome(), bim.getPosition(), fam.getIndividualId());
            if (null != mag) {
                writeHeader(builder);
                builder.append(mag.toString());
                builder.append("\t");
                // All spaces are removed from the BED allele text, so a rendering such as "x y"
                // becomes "xy".
                builder.append(bim.toString(call).replaceAll(" ", ""));
                builder.append("\n");
            }
        }

        /**
         * Writes the MinorAlleleGenotype header columns followed by a BED_ALLELES column. Setting
         * the flag after the check ensures the header goes out only once.
         */
        public void writeHeader(StringBuilder target) {
            if (!isHeaderWritten) {
                target.append(new MinorAlleleGenotype.Header().toString());
                target.append("\t");
                target.append("BED_ALLELES");
                target.append("\n");
            }
            isHeaderWritten = true;
        }

        /**
         * Method for converting output into CharBuffer for output.
         * @return CharBuffer containing current contents of builder.
         */
        public CharBuffer toCharBuffer() {
            // toString yields a new String, so clearing the builder afterwards leaves the returned
            // buffer intact and starts the next batch empty.
            CharBuffer cb = CharBuffer.wrap(builder.toString());
            builder.setLength(0);
            return cb;
        }
    }

    /**
     * The rig runs in series: load genotypes, report the list (which must be present), index it,
     * load BED data, find matches, and write the text.
     */
    public static class Rig extends ExecutionRig {
        @Override
        public PrimaryContract execute() throws Exception {
            SeriesBlock sb = new SeriesBlock();
            sb.addProcessor(new MinorAlleleGenotypeLdrBlck());
            sb.addProcessor(new PropertyReporter.CollectionRprtr().setIsRequired(true).setKey("MinorAlleleGenotype.List").setLabel("MinorAlleleReport"));
            sb.addProcessor(new MinorAlleleGenotypeLdrBlck.MinorAlleleGenotypeIndexer());
            sb.addProcessor(new BedDataLoader());
            sb.addProcessor(new BedGenotypeFinder());
            sb.addProcessor(new FileWrtrBlock.CharWrtr());
            return execute(sb);
        }
    }
}
