/*
 * Holds the fixed fields of one VCF body line as strings, together with the FORMAT keys mapped to
 * their positions. A sample cell is split on colons, and a key's position picks out its subfield.
 * GT alleles are recoded to REF and ALT, and GL likelihoods are split on commas and turned into a
 * call by comparing them with a cutoff. VcfHandler calls clear after each line, so the values
 * describe only the current position.
 */
package uk.ac.ox.well.t2d.async.vcf;

import java.util.Formatter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class VcfPosition {
    public static final Pattern COLON_PATTERN = Pattern.compile(":");
    public static final Pattern COMMA_PATTERN = Pattern.compile(",");
    public static final Pattern ALLELE_SEPARATOR_PATTERN = Pattern.compile("[/|]");
    public static final String GENOTYPE_KEY = "GT";
    public static final String GENOTYPE_LIKELIHOOD_KEY = "GL";
    public static final String GENOTYPE_QUALITY_KEY = "GQ";
    public static final String READ_DEPTH_KEY = "DP";

    private String chrom;
    private String pos;
    private String id;
    private String ref;
    private String alt;
    private String qual;
    private String filter;
    private String info;

    /**
     * LinkedHashMap keeps the keys in FORMAT order, so formatSubfields rebuilds a FORMAT such as
     * "GT:GL" exactly.
     */
    private Map<String, Integer> format = new LinkedHashMap<>();

    public VcfPosition() {

    }

    public void clear() {
        // Set to null as set method takes care of instantiation
        chrom = null;
        pos = null;
        id = null;
        ref = null;
        alt = null;
        qual = null;
        filter = null;
        info = null;
        format.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(chrom).append("\t");
        sb.append(pos).append("\t");
        sb.append(id).append("\t");
        sb.append(ref).append("\t");
        sb.append(alt).append("\t");
        sb.append(getQual()).append("\t");
        sb.append(getFilter()).append("\t");
        sb.append(info).append("\t");
        // Unset fields print as "null", and the string ends with a tab.
        sb.append(formatSubfields(format)).append("\t");
        return sb.toString();
    }

    public String getSubfieldString() {
        return formatSubfields(format);
    }

    public String formatSubfields(Map<String, Integer> format) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = format.keySet().iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(":");
            }
        }
        return sb.toString();
    }

    public void setChrom(CharSequence chrom) {
        this.chrom = chrom.toString();
    }

    public void setPos(CharSequence pos) {
        this.pos = pos.toString();
    }

    public void setId(CharSequence id) {
        this.id = id.toString();
    }

    public void setRef(CharSequence ref) {
        this.ref = ref.toString();
    }

    public void setAlt(CharSequence alt) {
        this.alt = alt.toString();
    }

    public void setQual(CharSequence qual) {
        this.qual = qual.toString();
    }

    public void setFilter(CharSequence filter) {
        this.filter = filter.toString();
    }

    public void setInfo(CharSequence info) {
        // Only this setter ignores null; the others call toString on their argument.
        if (null != info) {
            this.info = info.toString();
        }
    }

    public void setFormat(CharSequence cs) {
        // "GT:GQ:GL" maps GT to 0, GQ to 1 and GL to 2; a repeated key keeps its later index.
        format.clear();
        String[] str = getSubFields(cs);
        for (int i = 0; i < str.length; i++) {
            format.put(str[i], i);
        }
    }

    public String getChrom() {
        return chrom;
    }

    public String getPos() {
        return pos;
    }

    public String getChrPosString() {
        // Chrom "20" and pos "14370" give "20_14370".
        return chrom + "_" + pos;
    }

    public String getId() {
        return id;
    }

    public String getInfo() {
        return info;
    }

    public String getCall(String[] likelis, double log10Cutoff) throws VcfException {
        // The first three likelihoods are tried in order: hom-ref, then het, then hom-alt. With
        // cutoff -0.5 and "-3,-0.1,-5", -3 fails and -0.1 passes, giving REF, a space, then ALT.
        // If none pass, the call is "0 0". A non-numeric value such as "." throws
        // NumberFormatException.
        if (likelis.length > 0 && passesCutoff(likelis[0], log10Cutoff)) {
            return ref + " " + ref;
        }
        else if (likelis.length > 1 && passesCutoff(likelis[1], log10Cutoff)) {
            return ref + " " + alt;
        }
        else if (likelis.length > 2 && passesCutoff(likelis[2], log10Cutoff)) {
            return alt + " " + alt;
        }
        else {
            return "0 0";
        }
    }

    public boolean passesCutoff(String number, double log10Cutoff) {
        double d = Double.parseDouble(number);
        // The cutoff is inclusive: a value equal to it passes.
        return (log10Cutoff <= d);
    }

    public String[] getGenotypeLikelihoods(String[] sf) throws VcfException {
        String str = getSubFieldValue(sf, GENOTYPE_LIKELIHOOD_KEY);
        return COMMA_PATTERN.split(str);
    }

    public String[] getAlleles(String[] sf) throws VcfException {
        String str = getSubFieldValue(sf, GENOTYPE_KEY);
        // Splits on either '/' or '|', so phased and unphased calls are treated alike: "0|1"
        // becomes REF then ALT.
        String[] gts = ALLELE_SEPARATOR_PATTERN.split(str);

        for (int i = 0; i < gts.length; i++) {
            recodeAllele(gts, i);
        }

        return gts;
    }

    public void recodeAllele(String[] gts, int index) {
        String recoded;
        String original = gts[index];
        switch (original) {
            // A missing allele "." becomes "0"; indices other than 0 and 1, such as "2", stay as
            // they are.
            case ".":
                recoded = "0";
                break;
            case "0":
                recoded = getRef();
                break;
            case "1":
                recoded = getAlt();
                break;
            default:
                recoded = original;
                break;
        }

        gts[index] = recoded;
    }

    public boolean isSubFieldPresent(String sfKey) {
        return format.containsKey(sfKey);
    }

    public String getSubFieldValue(String[] sf, String sfKey) throws VcfException {

        if (!isSubFieldPresent(sfKey)) {
            Formatter f = new Formatter();
            f.format("Expecting a FORMAT subfield key %s. Found %s.", format.keySet(), sfKey);
            throw new VcfException(f.toString());
        }
        if (!format.containsKey(sfKey)) {
            Formatter f = new Formatter();
            f.format("Found SubFieldValue %s, expecting one of: %s%n", sfKey, format);
            throw new VcfException(f.toString());
        }

        int index = format.get(sfKey);

        // A sample cell can have fewer subfields than FORMAT lists: "0/1" under FORMAT "GT:GL" has
        // no index 1, so asking for GL throws.
        if (sf.length <= index) {
            Formatter f = new Formatter();
            f.format("Found SubField Index %d, however this fields only has %s elements.%n", index, sf.length);
            throw new VcfException(f.toString());
        }

        return sf[index];
    }

    public String[] getSubFields(CharSequence cs) {
        // Pattern.split drops trailing empty strings, so "GT:" gives just ["GT"].
        return COLON_PATTERN.split(cs);
    }

    public String getRef() {
        return ref;
    }

    public String getAlt() {
        return alt;
    }

    public String getQual() {
        return qual;
    }

    public String getFilter() {
        return filter;
    }
}
