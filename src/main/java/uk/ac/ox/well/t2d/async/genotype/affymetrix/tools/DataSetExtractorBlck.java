/*
 * Builds a fixed chain that reads an input directory from metadata, scans it, fans out over the
 * found paths and, for each one, loads the file, extracts a data set and writes it with a
 * sample-name lead to a working path. A second pass unpacks the write results, resequences and
 * demultiplexes them, reloads the working files, deletes them and gathers everything into one
 * final write. NameExtractor stores the output prefix on the contract and SampleNameLeader reads
 * it back later in the chain, so the two share state through the contract. The getters let callers
 * configure the scanner, name extractor and data set extractor before execution; NameExtractor
 * must get a pattern first.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.io.working.FileWriteResultUnpacker;
import uk.ac.ox.well.t2d.async.io.working.WorkingPathBuilder;
import uk.ac.ox.well.t2d.async.io.working.WorkingPathDeletor;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class DataSetExtractorBlck extends SubSection {
    /**
     * Group 1 takes the run of word characters and hyphens before "CEL", and the unescaped dot
     * matches any character. For "/data/abc-1.CEL", find skips earlier starts that fail and yields
     * "abc-1".
     */
    protected final static Pattern CEL_FILE_PATTERN = Pattern.compile("([\\w-]*).CEL");

    protected PathScanner scanner;
    protected NameExtractor nameExtractor;
    protected DataSetExtractor dataSetExtractor;

    public DataSetExtractorBlck() {
        //First load
        addProcessor(
                new MetadataReader()
                        .setIsRequired(true)
                        .setPropertyKey("IOProperties.IN_DIRECTORY"));
        scanner = new PathScanner();
        addProcessor(scanner);
        addProcessor(new CollectionSerializer());
        addProcessor(new ParallelMultiplexer());

        nameExtractor = new NameExtractor();
        addProcessor(nameExtractor);
        addProcessor(new FileLdrBlock.Binary());
        dataSetExtractor = new DataSetExtractor();
        addProcessor(dataSetExtractor);
        addProcessor(new SampleNameLeader());
        addProcessor(new WorkingPathBuilder());
        addProcessor(new FileWrtrBlock.CharWrtr());

        addProcessor(new FileWriteResultUnpacker());
        addProcessor(new Resequencer());
        addProcessor(new Demultiplexer());
        addProcessor(new ParallelMultiplexer());
        // This second loader, unlike the first, sets both its path finder depth and its contract
        // sync depth to 1 before it reads back the working files.
        FileLdrBlock.Binary fileLoader = new FileLdrBlock.Binary();
        fileLoader.getPathFinder().setDepth(1);
        fileLoader.setContractSyncDepth(1);
        addProcessor(fileLoader);
        addProcessor(new WorkingPathDeletor());
        addProcessor(new Demultiplexer());
        addProcessor(new FileWrtrBlock());
    }

    public PathScanner getPathScanner() { return scanner; }
    public NameExtractor getNameExtractor() { return nameExtractor; }
    public DataSetExtractor getDataExtractor() { return dataSetExtractor; }

    /**
     * The rig owns one block instance, and getBlock returns that same instance, so a test can
     * configure it before execute runs.
     */
    public static class Rig extends ExecutionRig {
        DataSetExtractorBlck blck = new DataSetExtractorBlck();

        @Override
        public PrimaryContract execute() throws Exception {
            return execute(blck);
        }

        public DataSetExtractorBlck getBlock() {
            return blck;
        }
    }

    /**
     * Derives the output prefix from the string form of each payload and stores it under
     * IOProperties.OUT_PREFIX. The pattern must have at least one capture group, because group(1)
     * is read.
     */
    public class NameExtractor extends BasicProcessor {
        protected Pattern pattern;

        public NameExtractor setPattern(Pattern p) {
            pattern = p;
            return this;
        }

        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // The check runs on every bucket, so setPattern has to be called before the first
            // consume, not just before the chain is built.
            if (null == pattern) {
                throw new RuntimeException("Pattern not set before initialization as required.");
            }

            String iid;
            Object o = bin.getPayload();
            if (null == o) {
                // A null payload and a payload with no match both fall back to the same "UNKNOWN"
                // prefix, so such files share one name.
                iid = "UNKNOWN";
            } else {
                Matcher m = pattern.matcher(o.toString());
                iid = m.find() ? m.group(1) : "UNKNOWN";
            }
            c.put("IOProperties.OUT_PREFIX", iid);
            p.consume(c, bin, endOfInput);
        }
    }

    /**
     * Emits an extra bucket holding the prefix and a tab ahead of each real bucket, so "abc-1"
     * leads the output as "abc-1\t". If no prefix was stored, the string concatenation produces
     * "null\t".
     */
    public class SampleNameLeader extends BasicProcessor {
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            String prefix = (String)c.get("IOProperties.OUT_PREFIX");
            prefix += "\t";
            BucketBase prefixBucket = new BucketBase();
            prefixBucket.setPayload(CharBuffer.wrap(prefix));
            // The lead bucket is flagged false so that end of input is signalled only with the
            // real bucket that follows it.
            p.consume(c, prefixBucket, false);
            p.consume(c, bin, endOfInput);
        }
    }
}
