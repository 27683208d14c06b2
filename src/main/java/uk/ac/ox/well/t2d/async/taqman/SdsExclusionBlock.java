/*
 * Drops genotype calls whose sample id or SNP id appears in an exclusion set. The block's two
 * loaders read the files named by the contract properties snpExclusionPath and sampleExclusionPath
 * into sets stored under snpExclusionSet and sampleExclusionSet. SdsCallExcluder is a separate
 * ListTransformer. It fetches those sets from its contract in initialize and filters every batch
 * passed to process. Either set may be absent, and its test is then skipped. Counts of distinct
 * excluded SNPs, excluded samples and dropped calls accumulate across batches and are logged at
 * end of contract.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.Collection;
import java.util.Formatter;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.parser.ListTransformer;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class SdsExclusionBlock extends SeriesBlock {
    public static final String SNP_EXCLUSION_PATH_KEY = "snpExclusionPath";
    public static final String SNP_EXCLUSION_SET_KEY = "snpExclusionSet";

    public static final String SAMPLE_EXCLUSION_PATH_KEY = "sampleExclusionPath";
    public static final String SAMPLE_EXCLUSION_SET_KEY = "sampleExclusionSet";

    public SdsExclusionBlock() {
        MdataLdrBlock.MdataSetLdrBlock snpLdr = new MdataLdrBlock.MdataSetLdrBlock();
        snpLdr.setInputPropertyKey(SNP_EXCLUSION_PATH_KEY);
        snpLdr.setOutputPropertyKey(SNP_EXCLUSION_SET_KEY);

        MdataLdrBlock.MdataSetLdrBlock sampleLdr = new MdataLdrBlock.MdataSetLdrBlock();
        sampleLdr.setInputPropertyKey(SAMPLE_EXCLUSION_PATH_KEY);
        sampleLdr.setOutputPropertyKey(SAMPLE_EXCLUSION_SET_KEY);

        // The two loaders write under different keys and do not depend on each other.
        addProcessor(snpLdr);
        addProcessor(sampleLdr);
    }

    public static class SdsCallExcluder extends ListTransformer {
        @Override
        protected Context newContext() {
            return new SdsCallContext();
        }

        public class SdsCallContext extends ListTransformer.Context {
            /**
             * Either set is null when the contract holds no value under its key, and that test is
             * then skipped.
             */
            Set<String> snpExclusions;
            Set<String> sampleExclusions;

            /**
             * Distinct ids that actually matched a call, kept only for the end-of-contract log.
             */
            Set<String> snpsExcluded = new HashSet<>();
            Set<String> samplesExcluded = new HashSet<>();
            /**
             * Dropped calls. A call matching both sets counts once here but adds to both id sets.
             */
            int exclusionCount = 0;

            public SdsCallContext() {
                super();
            }

            @Override
            public void initialize() {
                // Unchecked casts; the values under these keys must be sets of Strings.
                snpExclusions = (Set<String>) getContract().get(SNP_EXCLUSION_SET_KEY);
                sampleExclusions = (Set<String>) getContract().get(SAMPLE_EXCLUSION_SET_KEY);
                if (getLogger().isInfoEnabled()) {
                    Formatter f = new Formatter();
                    if ((null == snpExclusions) && (null == sampleExclusions)) {
                        f.format(
                                "No SNP or sample exclusions found"
                        );
                    } else {
                        f.format(
                                "Found %d SNP exclusions, %d sample exclusions",
                                size(snpExclusions), size(sampleExclusions)
                        );
                    }
                    getLogger().info(f.toString());
                }
            }

            /**
             * Null-tolerant size, so a missing set is logged as 0 exclusions.
             */
            protected int size(Collection collection) {
                if (null == collection) {
                    return 0;
                } else {
                    return collection.size();
                }
            }

            @Override
            public void clear() {
                // Dropping the set references and zeroing the tallies keeps one contract's
                // exclusions and totals from carrying into the next.
                snpExclusions = null;
                sampleExclusions = null;
                snpsExcluded.clear();
                samplesExcluded.clear();
                exclusionCount = 0;
            }

            @Override
            public ProcessingResult process(List input, List output, boolean endOfContract) {

                List<SdsGenotype> sdsIn = (List<SdsGenotype>) input;
                for (SdsGenotype record : sdsIn) {
                    boolean exclude = false;

                    // Matching is exact string equality, so "s1" does not exclude "S1". Both tests
                    // always run, so a call matching both sets records both ids.
                    if ((null != sampleExclusions) && sampleExclusions.contains(record.getSampleId())) {
                        samplesExcluded.add(record.getSampleId());
                        exclude = true;
                    }
                    // SNP exclusion compares the assay's SNP id, not its assay id. The record's
                    // assay metadata must be non-null.
                    if ((null != snpExclusions) && snpExclusions.contains(record.getAssayMetadata().getSnpId())) {
                        snpsExcluded.add(record.getAssayMetadata().getSnpId());
                        exclude = true;
                    }

                    if (exclude) {
                        exclusionCount += 1;
                    } else {
                        output.add(record);
                    }
                }

                if (endOfContract && getLogger().isInfoEnabled()) {
                    Formatter f = new Formatter();
                    if ((null != snpExclusions) || (null != sampleExclusions)) {
                        f.format(
                                "Applied %d excluded SNPs and %d excluded samples, in total %d calls were excluded",
                                snpsExcluded.size(), samplesExcluded.size(), exclusionCount
                        );
                    }
                    getLogger().info(f.toString());
                }

                // Every batch reports BOTH_COMPLETE, whereas ResultAggregator holds back its
                // output until the contract ends.
                return ProcessingResult.BOTH_COMPLETE;
            }
        }
    }
}
