/*
 * Counts genotype calls for one identifier in two ways and writes them as one delimited row. inc
 * adds each record's per-dye counts into raw. It adds one count for the record's final call into
 * merged, with FAM, BOTH and VIC stored as HOM1, HET and HOM2. DISP calls go to a separate
 * disputed counter instead. The missingness figures and toStringBuilder read these totals, and
 * Header supplies the matching column names.
 */
package uk.ac.ox.well.t2d.async.taqman;

import java.math.BigDecimal;

import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.CallMetrics;

public class SdsMetrics {
    private String id;
    private SdsCallMetrics raw;
    private SdsCallMetrics merged;
    private int disputed;

    public SdsMetrics(String sid) {
        this.id = sid;
        raw = new SdsCallMetrics();
        merged = new SdsCallMetrics();
        disputed = 0;
    }

    /**
     * Raw gains the four counts carried by the record, while merged gains exactly one call, or
     * none for DISP. With Java assertions disabled, a call outside the five cases is skipped
     * silently.
     */
    public void inc(SdsGenotypeCounts metrics) {
        raw.incRaw(metrics);

        switch (metrics.getCall()) {
        case FAM:
            merged.inc(BedConstants.Call.HOM1);
            break;
        case BOTH:
            merged.inc(BedConstants.Call.HET);
            break;
        case VIC:
            merged.inc(BedConstants.Call.HOM2);
            break;
        case DISP:
            disputed++;
            break;
        case NC:
            merged.inc(BedConstants.Call.NC);
            break;
        default:
            assert(false);
            break;
        }
    }

    /**
     * Disputed calls join the denominator but not the numerator. With merged NC at 2,
     * getTotalCalls at 18 and 2 disputed, getQuotient receives 2 and 20.
     */
    public BigDecimal getMissingness() {
        return merged.getQuotient(merged.getNc(), merged.getTotalCalls() + disputed);
    }
    
    /**
     * The denominator is the same, but disputed calls also count as missing, so the example above
     * passes 4 and 20.
     */
    public BigDecimal getMissingnessIncluDisputes()  {
        return merged.getQuotient(merged.getNc() + disputed, merged.getTotalCalls() + disputed);
    }
    
    public String toString() {
        return toStringBuilder("\t").toString();
    }
    
    /**
     * Field order must stay in step with Header: id, the raw block, raw missingness, the merged
     * block, the disputed count, then the two merged missingness values.
     */
    public StringBuilder toStringBuilder(String sep) {
        StringBuilder sb = new StringBuilder();

        sb.append(id);

        sb.append(sep);
        raw.write(sep, sb);
        sb.append(sep);
        sb.append(raw.getMissingness().toPlainString());

        sb.append(sep);
        merged.write(sep, sb);
        
        sb.append(sep);
        sb.append(disputed);
        sb.append(sep);
        sb.append(getMissingness().toPlainString());
        sb.append(sep);
        sb.append(getMissingnessIncluDisputes().toPlainString());
        
        return sb;
    }
    
    public static class Header extends SdsCallMetrics {
        public StringBuilder toStringBuilder(String sep) {
            StringBuilder sb = new StringBuilder();
            sb.append("ID");
            
            sb.append(sep);
            sb.append("RAW_FAM");
            sb.append(sep);
            sb.append("RAW_BOTH");
            sb.append(sep);
            sb.append("RAW_VIC");
            sb.append(sep);
            sb.append("RAW_NC");
            sb.append(sep);
            sb.append("RAW_MISSING");
            
            sb.append(sep);
            sb.append("MERGD_FAM");
            sb.append(sep);
            sb.append("MERGD_BOTH");
            sb.append(sep);
            sb.append("MERGD_VIC");
            sb.append(sep);
            sb.append("MERGD_NC");
            sb.append(sep);
            sb.append("MERGD_DISP");
            sb.append(sep);
            sb.append("MERGD_MISSING");
            sb.append(sep);
            sb.append("MERGD_MISSING_PLUS_DISP");
            
            return sb;
        }

    }
    
    /**
     * incRaw adds onto the inherited counters, so repeated calls accumulate across records.
     */
    public static class SdsCallMetrics extends CallMetrics {
        public void incRaw(SdsGenotypeCounts metrics) {
            hom1 += metrics.getFamCount();
            het += metrics.getBothCount();
            hom2 += metrics.getVicCount();
            nc += metrics.getNcCount();
        }
    }
}
