/*
 * Builds the SDS genotyping pipeline as a series of stages and defines the custom stages it uses.
 * A directory scan limited to depth 2 feeds DirectoryFacilitator, which stores an SNP id in the
 * contract from each path's file name. The path's .txt files are then read, decoded and parsed as
 * tab-separated tables into SdsRecord lists, and sample ids are normalised. Genotypes then pass
 * through demultiplexers, aggregation and call exclusion before five output formatters.
 * SdsTableHandler requires the SNP id stored under SNP_ID_KEY, so the facilitator stage is placed
 * before parsing.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.ListTransformer;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.taqman.rig.DirScanMplxrBlock;
import uk.ac.ox.well.t2d.async.taqman.rig.MplxrListWritingBlock;
import uk.ac.ox.well.t2d.async.taqman.rig.PathScanSerialMplxrBlock;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class SdsProcessingBlock extends SeriesBlock {
    /**
     * Group 1 keeps "OXGN-" plus the digits directly after it, and the rest of the sample id is
     * dropped.
     */
    public static final Pattern OXGN_PATTERN = Pattern.compile("(OXGN-\\d*).*");
    /**
     * Group 1 is the leading "rs" id before a hyphen, so "rs123-plate3" yields "rs123".
     */
    public static final Pattern SNP_DIR_PATTERN = Pattern.compile("^(rs\\d+)-.*$");
    private DirectoryFacilitator directoryFacilitator;
    private SampleNameTransformer sampleNameTransformer;
    
    public SdsProcessingBlock() {
        this(true);
    }
    
    /**
     * When loadAssayInfo is false no index loader is added. The "assay_metadata_index" contract
     * value that SdsTableHandler requires must then be supplied by other means.
     */
    public SdsProcessingBlock(boolean loadAssayInfo) {
        if (loadAssayInfo) {
            AssayMetadataIndexLdrBlck amilb = new AssayMetadataIndexLdrBlck();
            addProcessor(amilb);
        }
        
        addProcessor(new SdsExclusionBlock());
        
        DirScanMplxrBlock dirScnBlck = new DirScanMplxrBlock();
        dirScnBlck.getDirScnnr().setMaxDepth(2);
        addProcessor(dirScnBlck);
        
        directoryFacilitator = new DirectoryFacilitator();
        addProcessor(directoryFacilitator);
        
        PathScanSerialMplxrBlock pathMplxr = new PathScanSerialMplxrBlock();
        pathMplxr.getPathScanner().addPattern("glob:**.{txt}");
        addProcessor(pathMplxr);
        
        SdsParsingBlock sds = new SdsParsingBlock();
        addProcessor(sds);
        
        sampleNameTransformer = new SampleNameTransformer();
        addProcessor(sampleNameTransformer);
        
        Demultiplexer fileDplxr = new Demultiplexer<SdsGenotype>();
        addProcessor(fileDplxr);
        
        ResultAggregator.GenotypeAggregator genoAgg = new ResultAggregator.GenotypeAggregator();
        addProcessor(genoAgg);
        
        addProcessor(new Demultiplexer<SdsGenotype>());
        
        SdsExclusionBlock.SdsCallExcluder excluder = new SdsExclusionBlock.SdsCallExcluder();
        addProcessor(excluder);
        // The scan's no-dirs bypass is routed to the excluder, the stage just before formatting.
        dirScnBlck.getNoDirsFoundBypass().setBypassProcessor(excluder);
        
        SdsFormattingBlock frmttrBlock = new SdsFormattingBlock();
        addProcessor(frmttrBlock);
    }
    
    public DirectoryFacilitator getDirectoryFacilitator() {
        return directoryFacilitator;
    }
    
    public class SampleNameTransformer extends ListTransformer {

        @Override
        public Object transform(Object o) {
            // The cast assumes the parsed items are SdsRecord objects. The record is changed in
            // place and returned.
            SdsRecord sgr = (SdsRecord)o;
            String sampleId = sgr.getSampleId();

            // "OXGN-0042 dup" becomes "OXGN-0042", while an OXGN id without the hyphen fails the
            // match and stays as it is. A WTD id lacking "-O-" has every "O-" widened, so
            // "WTD5O-12" becomes "WTD5-O-12".
            if (sampleId.startsWith("OXGN")) {
                Matcher m1 = OXGN_PATTERN.matcher(sampleId);

                if (m1.matches()) {
                    sampleId = m1.group(1);
                }
            } else if (sampleId.startsWith("WTD") && !sampleId.contains("-O-")) {
                sampleId = sampleId.replace("O-", "-O-");
            }

            // trim the ends and replace each remaining whitespace char with an underscore
            sampleId = sampleId.trim();
            sampleId = sampleId.replaceAll("\\s", "_");
            
            sgr.setSampleId(sampleId);
            
            return sgr;
        }
    }
    
    public class DirectoryFacilitator extends BasicProcessor {
        /**
         * Any replacement pattern needs capturing group 1, because transform reads it after a
         * successful find. find can match anywhere in the name unless the pattern is anchored.
         */
        Pattern snp_dir_pattern = SNP_DIR_PATTERN;
        
        public void setSnpDirPattern(Pattern p) {
            snp_dir_pattern = p;
        }
        
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // The payload must be a Path. The bucket is forwarded unchanged after the SNP id is
            // recorded in the contract.
            Path path = (Path)bin.getPayload();
            transform(c, path);
            getProcessor().consume(c, bin, endOfInput);
        }
        
        public void transform(Contract c, Path p) {
            String raw = p.getFileName().toString();
            
            Matcher m = snp_dir_pattern.matcher(raw);
            if (m.find()) {
                String snp = m.group(1);
                c.put(SdsTableHandler.SNP_ID_KEY, snp);
                logger.info("Found SNP directory with ID: " + snp);
            } else {
                logger.info("Did not find a matching pattern for SNP directory. Continuing run with raw dir name: " + raw);
                c.put(SdsTableHandler.SNP_ID_KEY, raw);
            }
        }
    }
    
    public static class SdsParsingBlock extends SeriesBlock {
        AsynchronousFileChannelReader cr = new AsynchronousFileChannelReader();
        CharacterDecoder cd = new CharacterDecoder();
        SdsParser sds = new SdsParser();
        
        public SdsParsingBlock() {
            // Reader, decoder and parser are added in that order.
            super.addProcessor(cr);
            super.addProcessor(cd);
            super.addProcessor(sds);
        }
        
        public SdsParser getSdsParser() {
            return sds;
        }
    }

    public static class SdsParser extends TableParser<List> {
        public SdsParser() {
            // Payloads are lists, and SdsMapHandler appends each record it builds to them.
            setPayloadManager(new CollectionFactory.ListFactory());
        }

        @Override
        protected TableParsingLogic<List> newLogic() {
            CsvParsingLogic atp = new CsvParsingLogic();
            // Cells are split on tabs, not commas.
            atp.setCellSeparator('\t');
            return atp;
        }

        @Override
        protected TableCellHandler<List> newHandler() {
            return new SdsTableHandler();
        }
    }

    
    public static class SdsFormattingBlock extends MplxrListWritingBlock {
        public SdsFormattingBlock() {
            // Each formatter is registered under the key given beside it.
            addFormatter(new LgenTransformer(), "lgen");
            addFormatter(new ResultAggregator.FamAggregator(), "fam");
            addFormatter(new ResultAggregator.MapAggregator(), "map");
            addFormatter(new ResultAggregator.IndividualMetricsSummarizer(), "ind_metrics");
            addFormatter(new ResultAggregator.SnpMetricsSummarizer(), "snp_metrics");
        }
    }
    
    public static class LgenTransformer extends ListTransformer {
        public LgenTransformer() {
            setPayloadManager(new CollectionFactory.ListFactory());
        }
        
        @Override
        public Object transform(Object o) {
            // Each genotype is replaced by its lgen view.
            SdsGenotype sgr = (SdsGenotype)o;
            return sgr.toLgenView();
        }
    }
}
