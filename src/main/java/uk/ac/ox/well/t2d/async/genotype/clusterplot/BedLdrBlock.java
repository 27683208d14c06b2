package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;

/**
 * Loads and passes semantic Bed File data (bed, bim, and fam)
 * in Super Contract under {@link ClstrPlttrBlock#ALLELE_DATA_KEY}.
 */
public class BedLdrBlock extends SubSection {

	BedDataLoader bedLdr;
	MultiplotBedLoader clstrBedLdr;
	
	MetadataWriter metaWritr = new MetadataWriter();
	
	/**
	 * Constructor
	 */
	public BedLdrBlock() {
		// Without an "allele_stem" property the whole block is bypassed, and alleles are expected
		// to arrive with the XY data instead.
		setBypass(new BedLdrBypass());
		
		// Setup Bed File Loader
		bedLdr = new BedDataLoader();
		// The Bed loader's own metadata writer works at depth 1, the same depth as the allele
		// writer below.
		bedLdr.getBedMetadataWriter().setDepth(1);
		
		clstrBedLdr = new MultiplotBedLoader();
		// The Bed loader passes its parsed output to the cluster plot loader, which builds the
		// allele matrix.
		bedLdr.setProcessor(clstrBedLdr);
		
		// Setup Metadata Writer
		metaWritr = new MetadataWriter();
		// The finished allele matrix is published under ALLELE_DATA_KEY, where the plotter looks
		// for it.
		metaWritr.setPropertyKey(ClstrPlttrBlock.ALLELE_DATA_KEY);
		metaWritr.setDepth(1);
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection#setupSubContract(uk.ac.ox.well.t2d.async.Contract)
	 */
	@Override
	public void setupSubContract(Contract c) {
		// Copies the stem given as "allele_stem" into the key the Bed/Bim/Fam loader reads its
		// input from.
		convertProperty(c, "allele_stem", "BimFamLoader.Stem");
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.BasicProcessor#commence()
	 */
	@Override
	public void commence() {
		// Need to load SubSets before
		MultiSetLoader subsetsLdr = new MultiSetLoader().setDirectoryInPropertyKey("MultiplotHandler.SubsetsDir")
				.setOutPropertyKey("MultiplotHandler.PlotSubsets");
		
		// Plot subsets must be in the contract before the Bed data is processed.
		super.addProcessor(subsetsLdr);

		// Add Bed Loader to Chain
		addProcessor(bedLdr);
		// Add Cluster Plot Loader to Chain
		addProcessor(clstrBedLdr);
		// Then add metadata writer
		addProcessor(metaWritr);
		
		// Then add Reporter for key data
		PropertyReporter alleleRprtr = new PropertyReporter();
		// Not required, because a bypassed block leaves no allele data behind, and that is a valid
		// state.
		alleleRprtr.setKey(ClstrPlttrBlock.ALLELE_DATA_KEY)
			.setLabel("Allele Data").setIsRequired(false);
		
		addProcessor(alleleRprtr);
		
		// The chain runs only after every processor above has been added.
		super.commence();
	}
	
	public class BedLdrBypass extends Bypass {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.parser.rig.Bypass#bypassRequired(uk.ac.ox.well.t2d.async.Contract, uk.ac.ox.well.t2d.async.Bucket, boolean)
		 */
		@Override
		protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
			// Only presence is tested. Any non-null value triggers Bed loading.
			if (null != c.get("allele_stem")) {
				logger.info("Found an Allele Stem set. Attempting to load Bed data...");
				return false;
			}
			
			logger.info("No Allele Set has been set. Assuming that alleles have been loaded with XY data.");
			return true;
		}		
	}
}
