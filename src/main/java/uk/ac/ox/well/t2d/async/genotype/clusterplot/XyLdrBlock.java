/*
 * Loads cluster-plot XY data and, unless the contract carries an allele stem, allele data, then
 * reports whether each was found. The constructor registers four processors in order: the XY
 * loader, a required XY property reporter, the allele sub-section and an optional allele reporter.
 * Allele loading runs inside a SubSection so it works on a child contract, and its bypass skips it
 * when ALLELE_STEM is set.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixMdataLdrBlck;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

public class XyLdrBlock extends GenotypeMatrixMdataLdrBlck {

    public static final String ALLELE_STEM = "allele_stem";
    protected DataLdrBlock                  xyLdr;
    protected AlleleLoader                  alleleLdr;
    
    public XyLdrBlock() { this(false); }
    public XyLdrBlock(boolean legacy) {
        super(legacy);
        
        // Legacy mode uses the nor suffix in place of xy.
        String xy_suf = "xy";
        if(legacy) xy_suf = "nor";
        
        xyLdr = new DataLdrBlock(xy_suf, "ClusterPlot.XY");
        xyLdr.getMetadataWriter().setDepth(1);
        
        alleleLdr = new AlleleLoader();
        
        addProcessor(xyLdr);

        PropertyReporter xyRprtr = new PropertyReporter();
        xyRprtr.setKey("ClusterPlot.XY").setLabel(   "XY Data").setIsRequired(true);
        addProcessor(xyRprtr);
        
        addProcessor(alleleLdr);

        PropertyReporter alleleRprtr = new PropertyReporter();
        alleleRprtr.setKey("ClusterPlot.alleles").setLabel("Allele Data").setIsRequired(false);
        addProcessor(alleleRprtr);
    }
    public class AlleleLoader extends SubSection {
        DataLdrBlock alleleLdr;
        
        /**
         * The implicit SubSection() call leaves isSubcontract true, so this loader runs on a child
         * contract.
         */
        public AlleleLoader() {
            bypass = new AlleleLoaderBypass();
            alleleLdr = new DataLdrBlock("allele", "ClusterPlot.alleles");
            alleleLdr.getMetadataWriter().setDepth(2);
        }
        @Override
        public void commence() {
            // Added at commence so it sits in processors just before SubSection.commence assembles
            // the chain.
            super.addProcessor(alleleLdr);
            super.commence();
        }
    }
    
    public class AlleleLoaderBypass extends Bypass {
        @Override
        protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
            // Returning true skips loading, so alleles come from the XY stem only when no allele
            // stem is present.
            if(null == c.get(ALLELE_STEM)) {
                logger.info("Did not find an Allele Stem set. Attempting to load Allele data using XY Stem.");
                return false;
            }
            logger.info("An Allele Stem has been set, therefore Alleles not being loaded from XY Stem.");
            return true;
        }
    }
}
