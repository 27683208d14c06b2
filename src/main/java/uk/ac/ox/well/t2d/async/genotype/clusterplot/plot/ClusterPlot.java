/*
 * Holds one cluster plot's genotype calls and XY intensities and derives its summary, legend and
 * per-point drawing data. Callers set the id, order, minorIdx, alleleData and xyData, then call
 * initialize(). That call counts calls, picks the major and minor alleles, builds the legend by
 * iterating every entry and fills the info map. The legend must exist before any count-by-type
 * statistic is read. Both data arrays hold two values per entry, at 2i and 2i+1, and size() comes
 * from minorIdx. Iteration reuses one mutable ClusterEntry that classifies each genotype, then
 * scales and clamps the point through the subclass's scaleX and scaleY.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.genotype.clusterplot.HardyWeinbergCalculation;
import uk.ac.ox.well.t2d.async.ped.BedConstants;

public abstract class ClusterPlot
    implements Iterable<ClusterPlot.ClusterEntry>
{
    public static final Logger logger = LoggerFactory.getLogger(ClusterPlot.class);
    /**
     * Plot coordinates are clamped into this range after scaling; points outside it, or not
     * finite, get OUT_OF_BOUNDS as their link.
     */
    public static final int MIN_PLOT_XY = 0;
    public static final int MAX_PLOT_XY = 2000;
    
    /**
     * Genotype class ids; they serve as legend entry types and as the default CSS class of points.
     */
    public static final String NUL_ID = "NUL";
    public static final String HET_ID = "HET";
    public static final String NC_ID  = "NC";
    public static final String OUT_OF_BOUNDS = "OOB";
    
    public static final String HOM_1_ID = "HOM_1";
    public static final String HOM_2_ID = "HOM_2";
    
    private String id;
    private Map<String, Object>     metadata;
    private BedConstants.Order      order;
    private Object                  major;
    /**
     * One id per entry; its size sets how many entries are iterated.
     */
    private List<String>            minorIdx;
    /**
     * Two allele strings per entry; null marks an excluded entry, and - or 0 marks a no call.
     */
    private String[]                alleleData;
    /**
     * Two numeric strings per entry, X then Y, parsed with Float.parseFloat.
     */
    private String[]                xyData;
    /**
     * When true, excluded (NUL) entries are counted into the legend.
     */
    boolean                         plotExcluded;
    
    List<ClusterPlotLegendEntry>    legend;
    Map<String, String>             info;
    
    /**
     * allele1 is the more frequent (major) allele and allele2 the minor; their counts are allele
     * counts, not individuals.
     */
    String  allele1;
    String  allele2;
    int     allele1Count;
    int     allele2Count;
    /**
     * These three count individuals, each being half the matching allele slots.
     */
    int     callCount;
    int     noCallCount;
    int     exclCount;
    
    public ClusterPlot() {
        plotExcluded = false;
        metadata = new LinkedHashMap<>();
        info = new LinkedHashMap<>();
    }
    
    public void  setId(String id)                   { this.id = id;                 }
    public void  setMajor(Object mjr)               { major = mjr;                  }
    public void  setMetadata(Map<String, Object> metadata)
    {
        this.metadata = metadata;
    }
    public void  setOrder(BedConstants.Order order) { this.order = order;           }
    public void  setMinorIdx(List<String> minorIdx) { this.minorIdx = minorIdx;     }
    public void  setAlleleData(String[] alleleData) {this.alleleData = alleleData;  }
    public void  setXyData(String[] xyData)         {this.xyData = xyData;          }
    public void  setPlotExcluded(boolean b)         {plotExcluded = b;              }
    
    /**
     * Order is required: allele info must exist before the legend, since getAllele compares
     * against allele1, and the legend before the info entries that read getCountByType.
     */
    public void    initialize()     { 
        buildAlleleInfo();
        buildLegend();
        
        getInfo().put("Major Allele",        getAllele1Label());
        getInfo().put("Minor Allele",        getAllele2Label());
        getInfo().put("Number of Individuals", Integer.toString(getTotalCalls()));
        getInfo().put("Genotyping Rate",       getGenotypeRate());
        getInfo().put("Minor Allele Frequency",getMinorAlleleFrequency());
        getInfo().put("Heterozygosity Rate",   getHeterozygozityRate());
        getInfo().put("Hardy Weinberg",        getHardyWeinbergPValue());

    }
    
    public String       getId()       {
        return id;
    }
    public Object       getMajor()    {
        return major;
    }
    
    public Map<String, Object> getMetadata()   
    {
        return metadata;
    }

    public Map<String, String> getInfo() {
        return info;
    }
    
    public boolean      isIndMajor()  {
        // Any order other than IND_MAJOR, including null, is treated as snp-major.
        return BedConstants.Order.IND_MAJOR.equals(order);
    }
    
    public String       getTypeLabel()  {
        if(isIndMajor()) return "sample";
        return "snp";
    }
    
    public String      getAllele1Label()  {
        if(null != allele1) return allele1;
        else                return "N/A";
    }
    
    public String      getAllele2Label()  {
        if(null != allele2) return allele2;
        else return "N/A";
    }
    public boolean getPlotExcluded() {
        return plotExcluded;
    }
    
    public List<ClusterPlotLegendEntry>    getLegend()  {
        return legend;
    }
    
    public int size() {
        // Size comes from minorIdx, so alleleData and xyData must each hold twice this many
        // values.
        return minorIdx.size();
    }
    @Override public String toString() {
        return id + ":" + size();
    }
    
    /*
     * Data access methods
     */
    @Override
    public Iterator<ClusterEntry> iterator() {
        return new ClusterEntryIterator();
    }
    public Iterator<ClusterEntry> getIterator() { return iterator(); }
    
    public static float   toFloat(String str) {
        // Float.parseFloat throws NullPointerException on null and NumberFormatException on
        // non-numeric text.
        return Float.parseFloat(str);
    }
    
    
    /*
     * Protocol for subclasses
     */
    public abstract float scaleX(float x);
    /**
     * Subclasses map raw values to plot coordinates, and the results are then clamped to
     * MIN_PLOT_XY..MAX_PLOT_XY.
     */
    public abstract float scaleY(float y);
    
    
    /*
     * Genotype methods.
     */
    public String   getAllele(String a1, String a2) {
        // Classification order matters: a null in either slot gives NUL, then a no-call in a1
        // alone gives NC, then differing alleles give HET, and equal alleles give HOM_1 if they
        // match the major allele, else HOM_2. With allele1 A: (A,A) is HOM_1, (G,G) is HOM_2,
        // (A,G) is HET and (-,-) is NC.
        if(null == a1 || null == a2)
            return NUL_ID;
        if(isNoCallAllele(a1))
            return NC_ID;
        if(!a1.equals(a2))
            return HET_ID;
        if(isAllele1(a1))
            return HOM_1_ID;
        return HOM_2_ID;
    }
    
    public boolean isMonomorph() {
        // True when at most one allele was seen, since initializeAlleles then leaves allele2Count
        // at 0.
        return 0 == allele2Count; 
    }
    
    public boolean isAllele1(String allele) {
        return null != allele1 && allele1.equals(allele);
    }
    
    public boolean isTrueSnp(String a1, String a2) {
        return isSingleBaseAllele(a1) && isSingleBaseAllele(a2);
    }
    
    public boolean isSingleBaseAllele(String allele) {
        // Accepts exactly one character among A, C, G and T, in either case.
        if(allele.length() != 1)
            return false;
        
        switch(allele.charAt(0)) {
            case 'T':
            case 't':
            case 'A':
            case 'a':
            case 'C':
            case 'c':
            case 'G':
            case 'g':
                return true;
        }
        return false;
    }
    
    public void buildAlleleInfo() {
        
        // Counts treat the array as pairs: [A,G, -,-, null,null] gives calls=1, noCalls=1,
        // excluded=1.
        callCount   =  countCalls();
        noCallCount =    countNoCalls();
        exclCount   =  countExcluded();
        
        initializeAlleles();
    }
    
    public void initializeAlleles() {
        Map<String, AtomicInteger> ac = countAlleles();
        
        if(ac.isEmpty()) {
            // No called alleles: both alleles are null and both counts are zero.
            allele1       = null;
            allele1Count  = 0;
            allele2       = null;
            allele2Count  = 0;
        }
        else if (1 == ac.size()) {
            // Monomorph
            ac.put(null, new AtomicInteger());
            // A zero-count null entry was added above so the pair logic applies; the seen allele
            // becomes allele1, and allele2 stays null with count 0.
            determineMinorMajorAllele(ac);
        }
        else if (2 == ac.size()){
            determineMinorMajorAllele(ac);
        }
        else {
            // More than two distinct allele strings cannot be placed and abort initialization;
            // case counts too, so A and a are two alleles.
            throw new RuntimeException("Trouble when building alleles for clusterplot " + this.id + ". Found more than two alleles: " +ac);
        }
    }

    protected void determineMinorMajorAllele(Map<String, AtomicInteger> ac) {
        if(2 != ac.size()) throw new RuntimeException("Expecting two here please!");
        Iterator<Map.Entry<String, AtomicInteger>> it = ac.entrySet().iterator();
        Map.Entry<String, AtomicInteger> e1 = it.next();
        Map.Entry<String, AtomicInteger> e2 = it.next();

        // Swaps only on a strictly larger second count, so A:7, G:3 gives major A; on a tie the
        // HashMap's iteration order decides.
        if (e2.getValue().get() > e1.getValue().get()) {
            Map.Entry<String, AtomicInteger> te = e1;
            e1 = e2;
            e2 = te;
        }
    
        allele1       = e1.getKey();
        allele1Count   = e1.getValue().get();
        allele2        = e2.getKey();
        allele2Count   = e2.getValue().get();
    }
    
    protected Map<String, AtomicInteger> countAlleles() {
        // Counts each allele string over all non-null, non-no-call slots, so a heterozygote adds
        // one to each of its alleles.
        Map<String, AtomicInteger> map = new HashMap<>();
        
        for(int i=0; i<alleleData.length; i++) {
            String a1 = alleleData[i];
            if(null != a1 && !isNoCallAllele(a1)) {
                AtomicInteger ai = map.get(a1);
                if(null == ai) {
                    ai = new AtomicInteger();
                    map.put(a1, ai);
                }
                ai.incrementAndGet();
            }
        }
        
        return map;
    }
    
    public String getHeterozygozityRate() {
        // Heterozygous individuals over total calls, which include no-calls: 3 of 10 gives 30.00%,
        // and a zero total gives 0.00%.
        double tc = getTotalCalls();
        double hc = getCountByType(HET_ID);
        double val = 0d;
        if(0d < tc)
            val = hc / tc;
        val *= 100d;
        
        Formatter f = new Formatter();
        f.format("%.2f%%", val);
        return f.toString();
    }
    
    public String getHardyWeinbergPValue() {
        
        // Genotype counts come from the legend, so excluded points never count; HOM_2 is passed as
        // the minor homozygote count.
        int min  = getCountByType(HOM_2_ID);
        int het = getCountByType(HET_ID);
        int maj  = getCountByType(HOM_1_ID);
        int tot  = min + het + maj;
        
        if(tot == 0)
            return "N/A";
        
        double val = HardyWeinbergCalculation.hwCalculate(min, het, maj);
        
        Formatter f = new Formatter();
        // Formats the value with three significant digits.
        f.format("%.3g", val);
        return f.toString();
    }
    
    public int getCountByType(String type) {
        // The legend must be built first; a type absent from it counts as 0.
        for(ClusterPlotLegendEntry entry : legend) {
            if(entry.getType().equals(type))
                return entry.getCount();
        }
        return 0;
    }
    
    public String getGenotypeRate() {
        // Called individuals over called plus no-call individuals, with excluded ones left out of
        // both: 1 call and 1 no call gives 50.00%.
        double tc  = getTotalCalls();
        double cc   = callCount;
        double val = 0d;
        if(0d < tc)
            val = cc / tc;
        val *= 100;
        
        Formatter f = new Formatter();
        f.format("%.2f%%", val);
        return f.toString();
    }
    
    public String getMinorAlleleFrequency() {
        // Uses allele counts: A:7, G:3 gives 3/10 = 0.30, and a plot with no alleles gives 0.00.
        double all = allele1Count + allele2Count;
        double min = allele2Count;
        double val = 0d;
        if(0d < all)
            val = min / all;
        Formatter f = new Formatter();
        f.format("%.2f", val);
        return f.toString();
    }

    public int getTotalCalls() {
        // Excluded individuals are not included.
        return callCount + noCallCount;
    }
    
    protected int countNoCalls() {
        int count = 0;
        for(int i=0; i<alleleData.length; i++) {
            String a1 = alleleData[i];
            if(isNoCallAllele(a1))
                count++;
        }
        // Each individual has two slots, so the slot count is halved, and integer division rounds
        // an odd count down.
        return count / 2;
    }
    
    protected int countCalls()   {
        int count = 0;
        for(int i=0; i<alleleData.length; i++) {
            String a1 = alleleData[i];
            if(null != a1 && !isNoCallAllele(a1))
                count++;
        }
        return count / 2;
    }
    
    protected int countExcluded() {
        int count = 0;
        for(int i=0; i<alleleData.length; i++) {
            if(null == alleleData[i])
                count++;
        }
        return count / 2;
    }
    
    protected boolean isNoCallAllele(String a1) {
        // Only - and 0 mean no call; null is an exclusion, not a no call.
        if(null == a1)
            return false;
        if(!"-".equals(a1) && !"0".equals(a1))
            return false;
        return true;
    }
    
    protected void buildLegend() {
        // Iterating runs every entry's next(), which also parses and scales its XY values, and
        // counts each genotype class; NUL entries are skipped unless plotExcluded is set.
        Map<String, ClusterPlotLegendEntry> map = new HashMap<>();

        for(ClusterEntry cpe : this) {
            if(!NUL_ID.equals(cpe.getAllele()) || getPlotExcluded()) {
                ClusterPlotLegendEntry cple = map.get(cpe.getAllele());
                if(null == cple) {
                    cple = new ClusterPlotLegendEntry(cpe.getAllele());
                    map.put(cple.getType(), cple);
                }
                cple.inc();
            }
        }
        legend = new ArrayList<>();
        legend.addAll(map.values());
        // Sorted through toOrderString: HOM_1, HET, HOM_2, NC, then anything else such as NUL.
        Collections.sort(legend);
    }

    /*
     * Local classes
     */
    public class ClusterPlotLegendEntry
        implements Comparable
    {
        /**
         * One legend row, holding a genotype class id and how many entries fell into it; as an
         * inner class its labels read the plot's current allele1 and allele2.
         */
        private String  type;
        private int     count;
        
        public ClusterPlotLegendEntry(String t) {
            type = t;
            count = 0;
        }

        public String getType()  { return type;  }
        public String getId() {
            // A homozygous type with a single-base allele shows as the doubled base, so HOM_1 with
            // A gives AA; every other case returns the type id.
            switch(type) {
                case HET_ID :
                    break;
                case HOM_1_ID :
                    if(isSingleBaseAllele(allele1))
                        return allele1 + allele1;
                    break;
                case HOM_2_ID :
                    if(isSingleBaseAllele(allele2))
                        return allele2 + allele2;
                    break;
                default :
                    // Do nothing
            }
            return type;
        }
        public String getAlleles() {
            // Returns null for NUL, NC and any unknown type.
            switch(type) {
                case ClusterPlot.NUL_ID  :
                    // If NUL then there are no alleles
                    break;
                case ClusterPlot.HET_ID  :
                    return allele1 + "/" + allele2;
                case ClusterPlot.NC_ID   :
                    // If NC then there are no alleles
                    break;
                case ClusterPlot.HOM_1_ID :
                    return allele1 + "/" + allele1;
                case ClusterPlot.HOM_2_ID :
                    return allele2 + "/" + allele2;
            }
            return null;
        }
        public void inc() { count++; }
        
        public int  getCount() { return count; }
        
        public String getLabel() {
            switch(type) {
                case ClusterPlot.HET_ID  :
                    return "Heterozyg [" +getAlleles() + "]";
                case ClusterPlot.NUL_ID  :
                    return "Excluded";
                case ClusterPlot.NC_ID   :
                    return "No Call";
                case ClusterPlot.HOM_1_ID :
                    return "Maj Homozyg [" +getAlleles() + "]";
                case ClusterPlot.HOM_2_ID :
                    return "Min Homozyg [" +getAlleles() + "]";
            }
            return "";
        }

        @Override public String toString() {
            return type + ":" + count;
        }
        
        @Override
        public int compareTo(Object o) {
            // Raw Comparable, so comparing with anything but a legend entry throws
            // ClassCastException.
            ClusterPlotLegendEntry cple = (ClusterPlotLegendEntry)o;
            String  thisAl = this.toOrderString();
            String thatAl  =  cple.toOrderString();

            return thisAl.compareTo(thatAl);
        }
        public String toOrderString() {
            // Two-digit keys, so string comparison yields the legend order.
            switch(getType()) {
                case ClusterPlot.HOM_1_ID :
                    return "00";
                case ClusterPlot.HET_ID :
                    return "01";
                case ClusterPlot.HOM_2_ID :
                    return "02";
                case ClusterPlot.NC_ID  :
                    return "03";
                default :
                    return "04";
            }
        }
    }

    
    public class ClusterEntryIterator implements Iterator<ClusterEntry> {
        /**
         * The same ClusterEntry is returned by every next() and advanced in place, so callers
         * keeping a reference see it change.
         */
        ClusterEntry ce = new ClusterEntry();
        @Override
        public boolean hasNext() {
            // idx starts at -1, so the first check is 0 < size.
            return ce.getIndex()+1 < size();
        }
        
        @Override
        public ClusterEntry next() {

            ce.next();
            return ce;
        }
        @Override
        public void remove() {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
    
    public class ClusterEntry {
        /**
         * -1 means not yet advanced; the getters that index the arrays need next() to have run
         * first.
         */
        int idx = -1;
        String allele;
        String cssClass;
        String xlinkHref;
        float x;
        float y;
        
        public ClusterEntry() {
            
        }
        
        public void next() {
            // Advances one entry and recomputes every derived field; the NullPointerException
            // catch logs the entry's raw values, then rethrows.
            try {
                idx++;
                allele  = ClusterPlot.this.getAllele(getA1(), getA2());
                x   = ClusterPlot.toFloat(getXy1());
                y   = ClusterPlot.toFloat(getXy2());
                
                cssClass = allele;
                // A homozygous point with a single-base first allele gets a class like GG;
                // heterozygous, no-call and excluded points keep the class id.
                if((ClusterPlot.HOM_1_ID.equals(allele) || ClusterPlot.HOM_2_ID.equals(allele)) && isSingleBaseAllele(getA1()))
                    cssClass = getA1() + getA1();

                // Starts equal to the CSS class and is replaced by OUT_OF_BOUNDS if either
                // coordinate is clamped.
                xlinkHref = cssClass;
                
                // Scaling comes before clamping, so bounds apply in plot units: with
                // AffyClusterPlot, x=-6 scales to -200 and is clamped to 0 with link OOB.
                x = scaleX(x);
                y = scaleY(y);
                applyMaxBounds();
                applyMinBounds();
            }
            catch (NullPointerException npe) {
                logger.error("NullPointerException from ClusterEntry: " + toString(), npe);
                throw npe;
            }
        }
        
        public void applyMaxBounds() {
            // The max check runs first, so a NaN or infinite value is set to MAX_PLOT_XY here, and
            // applyMinBounds then leaves that finite value alone; any non-finite coordinate ends
            // at 2000.
            if(ClusterPlot.MAX_PLOT_XY < x || isNotReal(x)) {
                x = ClusterPlot.MAX_PLOT_XY;
                xlinkHref = ClusterPlot.OUT_OF_BOUNDS;
            }
            if(ClusterPlot.MAX_PLOT_XY < y || isNotReal(y)) {
                y = ClusterPlot.MAX_PLOT_XY;
                xlinkHref = ClusterPlot.OUT_OF_BOUNDS;
            }
        }
        public void applyMinBounds() {
            if(ClusterPlot.MIN_PLOT_XY > x || isNotReal(x)) {
                x = ClusterPlot.MIN_PLOT_XY;
                xlinkHref = ClusterPlot.OUT_OF_BOUNDS;
            }
            if(ClusterPlot.MIN_PLOT_XY > y || isNotReal(y)) {
                y = ClusterPlot.MIN_PLOT_XY;
                xlinkHref = ClusterPlot.OUT_OF_BOUNDS;
            }
        }
        public boolean isNotReal(float f) {
            return Float.isInfinite(f) | Float.isNaN(f);
        }
        
        public int getIndex()  { return idx; }
        public String getId()  { return ClusterPlot.this.minorIdx.get(idx); }
        public String getCssClass() { return cssClass; }
        public String getXlinkHref() { return xlinkHref; }

        
        /**
         * Entry i reads slots 2i and 2i+1 of each array.
         */
        public String getA1()  { return ClusterPlot.this.alleleData[idx*2]; }
        public String getA2()  { return ClusterPlot.this.alleleData[idx*2+1]; }
        public String getAllele()  { return allele; }
        public String getXy1() { return ClusterPlot.this.xyData[idx*2]; }
        public String getXy2() { return ClusterPlot.this.xyData[idx*2+1]; }
        public float getX()    { return x; }
        public float getY()    { return y; }
        
        @Override
        public String toString() {
            Formatter f = new Formatter();
            f.format("Index %d, Id %s, Alleles %s%s, X=%s, Y=%s", getIndex(), getId(), getA1(), getA2(), getXy1(), getXy2());
            return f.toString();
        }   
    }
}
