/*
 * Represents one sample's call for one assay and turns it into PLINK-style text. load fills it
 * from a row keyed by column name and maps the "Call" text onto SdsCall. getGenotype turns that
 * call into an allele pair through the shared AssayMetadata. merge folds further calls for the
 * same genotype into this one. Agreeing calls keep their value, no-calls give way to real calls,
 * and conflicting real calls become DISP. The inner views read the enclosing record when toString
 * runs, so they reflect later changes to it.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.util.Formatter;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The model for SdsCalls
 */
public class SdsGenotype {
    public static final Logger LOGGER = LoggerFactory.getLogger(SdsGenotype.class);

    /**
     * DISP never comes from the input text; only merge sets it.
     */
    public static enum SdsCall {FAM, VIC, BOTH, NC, DISP}

    private AssayMetadata assayMetadata;
    private String sampleId;
    private SdsCall call;

    public SdsGenotype() {

    }
    public SdsGenotype(SdsGenotype sgc) {
        // The assay metadata reference is shared with the source, not copied.
        this.assayMetadata = sgc.assayMetadata;
        this.sampleId = sgc.sampleId;
        this.call = sgc.call;
    }

    public void load(AssayMetadata am,
                     SdsMetadata sm,
                     Map<String, String> recordData) {
        setAssayMetadata(am);
        // The "Sample Name" column must be present, or contains fails on null. Only the text
        // before the first pipe is kept: "S1|P2" becomes "S1".
        String rawSampleId = recordData.get("Sample Name");
        if (rawSampleId.contains("|")) {
            rawSampleId = rawSampleId.split("\\|")[0];
        }
        setSampleId(rawSampleId);
        // The "Call" column must be present. Trimming lets " Both " match.
        setCall(recordData.get("Call").trim());
    }
    /**
     * Matching is exact and case-sensitive, so "both" becomes NC.
     */
    public void setCall(String value) {
        /* Maps the value of the 'Call' column: AlleleX-FAM, AlleleY-VIC
         or Both. Any other value, including a blank one, is a no call.
          */
        switch(value){
            case "AlleleX-FAM":
                setCall(SdsCall.FAM);
                break;
            case "AlleleY-VIC":
                setCall(SdsCall.VIC);
                break;
            case "Both":
                setCall(SdsCall.BOTH);
                break;
            default:
                setCall(SdsCall.NC);
        }
    }


    public String getGenotype() {
        // A null call fails in the switch. NC and DISP both give "0 0", PLINK's missing genotype.
        // VIC with VIC allele "G" gives "G G".
        switch(this.getCall()) {
            case FAM:
                return this.getAssayMetadata().getFamGenotype();
            case VIC:
                return this.getAssayMetadata().getVicGenotype();
            case BOTH:
                return this.getAssayMetadata().getBothGenotype();
            default:
                return "0 0";
        }
    }

    public boolean isNoCall() {
        return SdsCall.NC.equals(this.getCall());
    }

    public boolean isDisputed() {
        return SdsCall.DISP.equals(getCall());
    }

    /**
     * The checks run in this order. For example, this NC with other FAM gives FAM; this FAM with
     * other VIC is logged and gives DISP.
     */
    public void merge(SdsGenotype other) {

        // An unset call adopts the other call as it is, even NC or DISP.
        if (null == this.getCall()) {
            this.setCall(other.getCall());
            return;
        }

        // A no-call never changes an existing call.
        if (SdsCall.NC.equals(other.getCall())) {
            return;
        }

        if (SdsCall.NC.equals(this.getCall())) {
            this.setCall(other.getCall());
            return;
        }

        // DISP is sticky: once disputed, no later call changes it.
        if (SdsCall.DISP.equals(this.getCall())) {
            return;
        }

        if (this.getCall().equals(other.getCall())) {
            return;
        }

        Formatter f = new Formatter().format(
                "Found a disputed call while merging genotypes." +
                        " Assay=%s, Sample=%s, call1=%s, call2=%s\n",
                this.assayMetadata.getAssayId(),
                this.sampleId,
                this.getCall(), other.getCall()
        );
        LOGGER.info(f.toString());

        this.setCall(SdsCall.DISP);
    }
    public void mergeAll(List<? extends SdsGenotype> list) {
        for (SdsGenotype other : list) {
            this.merge(other);
        }
    }


    /**
     * A general way of returning the data
     * NOTE:
     * It will not return the default flags required for PLINK. Use
     * the formatted classes
     */
    public StringBuilder toStringBuilder() {
        StringBuilder sb = new StringBuilder();
        this.getAssayMetadata().toCallFormat(sb);
        sb.append("\t");
        sb.append(this.sampleId).append("\t");
        // The call is printed by its enum name, for example "FAM".
        sb.append(this.call).append("\t");
        sb.append(this.getGenotype());

        return sb;
    }
    @Override
    public String toString() {
        return this.toStringBuilder().toString();
    }

    public AssayMetadata getAssayMetadata() {
        return this.assayMetadata;
    }

    public void setAssayMetadata(AssayMetadata assayMetadata) {
        this.assayMetadata = assayMetadata;
    }

    public String getSampleId() {
        return this.sampleId;
    }

    public void setSampleId(String sampleId) {
        this.sampleId = sampleId;
    }

    public SdsCall getCall() {
        return this.call;
    }

    public void setCall(SdsCall call) {
        this.call = call;
    }



    public PedView toPedView() {
        return new PedView();
    }
    public MapView toMapView() {
        return new MapView();
    }
    public LgenView toLgenView() {
        return new LgenView();
    }

    /**
     * Create a genotype view for the PED format
     */
    public class PedView {
        /**
         * Creates a tab-delimited PED line, to be inserted into a PLINK file:
         * FAMILY_ID  INDIVIDUAL_ID  PATERNAL_ID  MATERNAL_ID  SEX  PHENOTYPE GENOTYPES
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The sample id serves as both family and individual id, and both parent ids are 0.
            // Only one genotype pair is written.
            sb.append(sampleId).append("\t");
            sb.append(sampleId).append("\t");
            sb.append("0").append("\t");
            sb.append("0").append("\t");
            sb.append("-9").append("\t"); // sex
            sb.append("-9").append("\t");  // affection
            sb.append(getGenotype());

            return sb.toString();
        }
    }
    public class MapView {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            SdsGenotype.this.getAssayMetadata().toMapFormat(sb);
            return sb.toString();
        }
    }
    public class LgenView {
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            // The sample id is again written twice, followed by the SNP id and the allele pair.
            sb.append(SdsGenotype.this.sampleId).append("\t");
            sb.append(SdsGenotype.this.sampleId).append("\t");
            sb.append(SdsGenotype.this.getAssayMetadata().getSnpId()).append("\t");
            sb.append(SdsGenotype.this.getGenotype());

            return sb.toString();
        }
    }
}
