/*
 * Finds the SNPs and samples that two BED datasets have in common. run first indexes the BIM and
 * FAM lists of both datasets using the configured id and duplicate strategies, then intersects the
 * id sets each index reports. The index getters rebuild renumbered entry lists limited to the
 * shared ids. Both metadata objects must therefore be set and run called before any getter is
 * used. By default SNPs are matched by chromosome and position, samples by FamEntry.getId, and ids
 * that repeat within one dataset are left out.
 */
package uk.ac.ox.well.t2d.async.ped.diff;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;

public class BedOverlap implements Runnable {

    /**
     * CHRPOS keys SNPs as chromosome_position, so two datasets that name the same SNP differently
     * still match.
     */
    private BimIndex.IdStrategy snpIdStrategy = BimIndex.IdStrategy.CHRPOS;
    private PedEntryIndex.DuplicateStrategy snpDupStrategy = PedEntryIndex.DuplicateStrategy.NEITHER;

    /**
     * BOTH makes FamIndex key samples by FamEntry.getId.
     */
    private FamIndex.IdStrategy sampleIdStrategy = FamIndex.IdStrategy.BOTH;
    private PedEntryIndex.DuplicateStrategy sampleDupStrategy = PedEntryIndex.DuplicateStrategy.NEITHER;

    protected BedMetadata bed1, bed2;
    protected BimIndex bi1, bi2;
    protected FamIndex fi1, fi2;
    /**
     * Shared SNP ids and shared sample ids. They stay null until calcIntersection runs.
     */
    protected Set<String> bintersection, fintersection;

    public BedMetadata getBedMetadata1() {
        return bed1;
    }

    public BedMetadata getBedMetadata2() {
        return bed2;
    }

    public void setBedMetadata1(BedMetadata b1) {
        this.bed1 = b1;
    }

    public void setBedMetadata2(BedMetadata b2) {
        this.bed2 = b2;
    }

    public BimIndex.IdStrategy getSnpIdStrategy() {
        return snpIdStrategy;
    }

    public void setSnpIdStrategy(BimIndex.IdStrategy snpIdStrategy) {
        this.snpIdStrategy = snpIdStrategy;
    }

    public PedEntryIndex.DuplicateStrategy getSnpDupStrategy() {
        return snpDupStrategy;
    }

    public void setSnpDupStrategy(PedEntryIndex.DuplicateStrategy snpDupStrategy) {
        this.snpDupStrategy = snpDupStrategy;
    }

    public FamIndex.IdStrategy getSampleIdStrategy() {
        return sampleIdStrategy;
    }

    public void setSampleIdStrategy(FamIndex.IdStrategy sampleIdStrategy) {
        this.sampleIdStrategy = sampleIdStrategy;
    }

    public PedEntryIndex.DuplicateStrategy getSampleDupStrategy() {
        return sampleDupStrategy;
    }

    public void setSampleDupStrategy(PedEntryIndex.DuplicateStrategy sampleDupStrategy) {
        this.sampleDupStrategy = sampleDupStrategy;
    }

    @Override
    public void run() {

        // The intersection reads the indexes, so the indexes must be built first.
        buildIndexes();

        calcIntersection();

    }

    protected void buildIndexes() {
        bi1 = new BimIndex(snpIdStrategy, snpDupStrategy);
        bi1.addAll(bed1.getBimList());

        bi2 = new BimIndex(snpIdStrategy, snpDupStrategy);
        bi2.addAll(bed2.getBimList());

        fi1 = new FamIndex(sampleIdStrategy, sampleDupStrategy);
        fi1.addAll(bed1.getFamList());

        fi2 = new FamIndex(sampleIdStrategy, sampleDupStrategy);
        fi2.addAll(bed2.getFamList());
    }

    protected void calcIntersection() {
        Set<String> bids1 = bi1.getIncludedIds();
        Set<String> bids2 = bi2.getIncludedIds();

        // The result is seeded from the first dataset, so it keeps that dataset's order. For
        // example, {1_100, 1_200, 2_50} retained against {2_50, 1_100} gives {1_100, 2_50}.
        bintersection = new LinkedHashSet<String>();
        bintersection.addAll(bids1);
        bintersection.retainAll(bids2);

        Set<String> fids1 = fi1.getIncludedIds();
        Set<String> fids2 = fi2.getIncludedIds();

        fintersection = new LinkedHashSet<String>();
        fintersection.addAll(fids1);
        fintersection.retainAll(fids2);

    }

    public Set<String> getBimIntersection() {
        return bintersection;
    }

    public Set<String> getFamIntersection() {
        return fintersection;
    }

    public List<BimEntry> getBimIndex1() {
        // newIndex returns clones numbered from 0. The two lists hold the same ids, but each
        // follows its own dataset's order, so equal positions need not mean the same SNP.
        return bi1.newIndex(bintersection);
    }

    public List<BimEntry> getBimIndex2() {
        return bi2.newIndex(bintersection);
    }

    /**
     * Samples are handled the same way as SNPs, limited to the shared sample ids and renumbered
     * per dataset.
     */
    public List<FamEntry> getFamIndex1() {
        return fi1.newIndex(fintersection);
    }

    public List<FamEntry> getFamIndex2() {
        return fi2.newIndex(fintersection);
    }



}
