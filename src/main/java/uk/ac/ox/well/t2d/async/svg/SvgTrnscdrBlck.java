/*
 * Finds SVG files directly under a scanned directory and writes a raster copy of each. The copy
 * goes next to its source, with an extension matching the output format. Processors are added in a
 * fixed order: scanner, empty bypass, serializer, multiplexer, path generator, transcoder, file
 * writer, demultiplexer. ImageOutputPathGenerator and the transcoder share one SvgTranscoder
 * instance, so the chosen extension and the bytes written come from the same contract setting. Rig
 * wraps a block for test execution.
 */
package uk.ac.ox.well.t2d.async.svg;

import java.nio.file.Path;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.DataSetExtractor;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class SvgTrnscdrBlck extends SubSection {

    /**
     * A java.nio PathMatcher glob; "**" may cross directories, but max depth 1 keeps matches to
     * the top level.
     */
    protected static final String SVG_FILE_PATTERN = "glob:**.svg";

    protected PathScanner scanner = new PathScanner();
    protected SvgTranscoder transcoder = new SvgTranscoder();
    protected DataSetExtractor dataSetExtractor;

    public SvgTrnscdrBlck() {
        super(false);

        scanner.addPattern(SVG_FILE_PATTERN);
        scanner.setMaxDepth(1);
        addProcessor(scanner);

        Bypass.EmptyBypass eb = new Bypass.EmptyBypass();
        eb.setBypassProcessor(tail);
        addProcessor(eb);

        addProcessor(new CollectionSerializer());
        addProcessor(new ParallelMultiplexer());
        // Must precede the transcoder, which replaces the Path payload this step reads with image
        // bytes.
        addProcessor(new ImageOutputPathGenerator());
        addProcessor(transcoder);
        addProcessor(new FileWrtrBlock());
        addProcessor(new Demultiplexer());
    }

    public PathScanner getPathScanner() {
        return scanner;
    }

    public static class Rig extends ExecutionRig {

        /**
         * getBlock exposes this instance so callers can configure it, such as its path scanner,
         * before execute.
         */
        SvgTrnscdrBlck blck = new SvgTrnscdrBlck();

        @Override
        public PrimaryContract execute() throws Exception {
            return execute(blck);
        }

        public SvgTrnscdrBlck getBlock() {
            return blck;
        }
    }

    public class ImageOutputPathGenerator extends BasicProcessor {

        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {

            Path path = (Path) bin.getPayload();
            String pstr = path.toString();
            // "/data/plot.svg" becomes "/data/plot"; scanned names always contain a dot because
            // they match the pattern.
            String minusExtension =  pstr.substring(0, pstr.lastIndexOf("."));

            // named for the format the transcoder writes
            String sufx = transcoder.getFormat(c).toString().toLowerCase();
            // "/data/plot" with format TIFF becomes "/data/plot.tiff".
            c.put("IOProperties.OUT_PATH", minusExtension + "." + sufx);

            // Forwards the unchanged bucket, still holding the Path, to the next processor.
            getProcessor().consume(c, bin, endOfInput);
        }
    }
}
