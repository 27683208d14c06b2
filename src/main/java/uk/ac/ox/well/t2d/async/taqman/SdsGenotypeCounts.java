/*
 * Extends SdsGenotype so that merging also tallies how many calls of each type were merged in. The
 * merged call itself still follows the parent's rules. IndividualMetricsSummarizer and
 * SnpMetricsSummarizer cast their records to this type before updating metrics.
 */
package uk.ac.ox.well.t2d.async.taqman;

/**
 * Merges genotype calls while counting how many of each call type were seen.
 */
public class SdsGenotypeCounts extends SdsGenotype {
    private int famCount;
    private int vicCount;
    private int bothCount;
    private int ncCount;

    public SdsGenotypeCounts() {
    }

    /**
     * Counts start at zero. The copied record's own call is counted only if it is merged in, as
     * GenotypeAggregator does.
     */
    public SdsGenotypeCounts(SdsGenotype sg) {
        super(sg);
    }

    @Override
    public void merge(SdsGenotype other) {
        super.merge(other);
        // A null call in other fails in this switch. DISP and NC both add to ncCount: merging FAM,
        // NC and DISP gives famCount 1 and ncCount 2.
        switch (other.getCall()) {
            case FAM:
                this.setFamCount(this.getFamCount() + 1);
                break;
            case VIC:
                this.setVicCount(this.getVicCount() + 1);
                break;
            case BOTH:
                this.setBothCount(this.getBothCount()+1);
                break;
            default:
                this.setNcCount(this.getNcCount()+1);
                break;
        }
    }

    public int getFamCount() {
        return famCount;
    }

    public void setFamCount(int famCount) {
        this.famCount = famCount;
    }

    public int getVicCount() {
        return vicCount;
    }

    public void setVicCount(int vicCount) {
        this.vicCount = vicCount;
    }

    public int getBothCount() {
        return bothCount;
    }

    public void setBothCount(int bothCount) {
        this.bothCount = bothCount;
    }

    public int getNcCount() {
        return ncCount;
    }

    public void setNcCount(int ncCount) {
        this.ncCount = ncCount;
    }
}
