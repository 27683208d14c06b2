/*
 * Assembles and runs a linear processing chain that reads a required input path from metadata,
 * locates and reads the file, handles gzip content, decodes characters, splits the text into
 * whitespace-separated cells and writes out only the total cell count. The chain is registered in
 * compose, which commence runs before starting the inherited block, and Rig executes one instance
 * as a benchmark.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipAwarePathFinder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoderBypass;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class BareTableParserBenchmarkBlck extends SubSection {
    public void compose() {
        addProcessor(new MetadataReader().setPropertyKey("IOProperties.IN_PATH").setIsRequired(true));
        addProcessor(new GzipAwarePathFinder());
        addProcessor(new GzipDecoderBypass.Sensor());
        addProcessor(new AsynchronousFileChannelReader());

        // The gzip bypass sits before the gzip decoder and is given the character decoder as its
        // bypass target, so data can reach character decoding without passing through gzip
        // decoding.
        GzipDecoderBypass gzipBypass = new GzipDecoderBypass();
        addProcessor(gzipBypass);
        super.addProcessor(new GzipDecoder());
        CharacterDecoder dcdr = new CharacterDecoder();
        addProcessor(dcdr);
        gzipBypass.setBypassProcessor(dcdr);
        addProcessor(new BareParser());
        addProcessor(new FileWrtrBlock.CharWrtr());
    }

    @Override
    public void commence() {
        // Processors must be added before the inherited commence starts the chain.
        compose();
        super.commence();
    }

    public class BareParser extends TableParser {
        @Override
        protected TableParsingLogic newLogic() {
            return new WhiteSpaceParsingLogic();
        }

        @Override
        protected TableCellHandler newHandler() {
            return new BareHandler();
        }
    }

    public class BareHandler extends TableCellHandlerBase {
        long cellCount;
        @Override
        public boolean startTable(Bucket bo) throws Exception {
            // The count restarts at each table start, so a reused handler reports one count per
            // table.
            this.cellCount = 0;
            return false;
        }

        @Override
        public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket bo) throws Exception {
            cellCount++;
            return false;
        }

        @Override
        public boolean endTable(Bucket bo) throws Exception {
            // The only output is the cell count as text with a trailing newline; for example 1200
            // cells give "1200\n".
            bo.setPayload(CharBuffer.wrap(Long.toString(cellCount) + "\n"));
            return false;
        }
    }

    public static class Rig extends ExecutionRig {
        @Override
        public PrimaryContract execute() throws Exception {
            return execute(new BareTableParserBenchmarkBlck());
        }
    }
}
