package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

/**
 * Loads Cluster Plot extra filter references into
 * the Super Contract {@link #SNP_INCLUSION_PATH_KEY} &
 * {@link #IND_INCLUSION_PATH_KEY}. These searched paths
 * are read from other properties set in the Main contract.
 * {@link #SNP_INCLUSION_SET_KEY} & {@link #IND_INCLUSION_SET_KEY}
 * are also set in the Super Contract with the contents of the
 * added search paths.
 */
public class FilterLdrBlock extends SeriesBlock {
	/**
	 * The path keys are read as input and the set keys are written as output. Other blocks look up
	 * these exact strings.
	 */
	public static final String SNP_INCLUSION_PATH_KEY = "FilterLdrBlock.snpInclusionPath";
	public static final String SNP_INCLUSION_SET_KEY = "FilterLdrBlock.snpInclusionSet";
	
	public static final String IND_INCLUSION_PATH_KEY = "FilterLdrBlock.indExclusionPath";
	public static final String IND_INCLUSION_SET_KEY = "FilterLdrBlock.indExclusionSet";
	
	protected MdataLdrBlock.MdataSetLdrBlock snpLdr = new MdataLdrBlock.MdataSetLdrBlock();
	protected MdataLdrBlock.MdataSetLdrBlock sampleLdr;
	
	
	/**
	 * Constructor. Reads properties
	 * from Contraxt & Super contract
	 */
	public FilterLdrBlock() {
		// The SNP loader turns the path found at the path key into a set stored at the set key.
		snpLdr.setInputPropertyKey(SNP_INCLUSION_PATH_KEY);
		snpLdr.setOutputPropertyKey(SNP_INCLUSION_SET_KEY);
		
		sampleLdr = new MdataLdrBlock.MdataSetLdrBlock();
		sampleLdr.setInputPropertyKey(IND_INCLUSION_PATH_KEY);
		sampleLdr.setOutputPropertyKey(IND_INCLUSION_SET_KEY);
	}
	
	/**
	 * Sets the depth of the Snp and Sample loaders
	 * 
	 * @param depth
	 * @return
	 */
	public FilterLdrBlock setDepth(int depth) {
		// Both loaders get the same depth, so both sets land at the same contract level.
		snpLdr.setDepth(depth);
		sampleLdr.setDepth(depth);
		
		return this;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.BasicProcessor#commence()
	 */
	@Override
	public void commence() {
		// Add Snps
		addProcessor(snpLdr);
		
		// The collection reporter is not required, so either filter may be absent without failing
		// the run.
		PropertyReporter snpRprtr = new PropertyReporter.CollectionRprtr();
		snpRprtr.setKey(SNP_INCLUSION_SET_KEY)
			.setLabel("SNP Inclusions")
			.setIsRequired(false);
		
		addProcessor(snpRprtr);
		
		
		// Add Samples to exclude
		addProcessor(sampleLdr);

		
		PropertyReporter sampleRprtr = new PropertyReporter.CollectionRprtr();
		sampleRprtr.setKey(IND_INCLUSION_SET_KEY)
			.setLabel("Sample Inclusions")
			.setIsRequired(false);
		
		addProcessor(sampleRprtr);
		
		super.commence();
	}
	
}
