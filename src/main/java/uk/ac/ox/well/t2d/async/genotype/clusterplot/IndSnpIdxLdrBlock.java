package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

/**
 * Block that loads lists of Individual and Snp Indexes into
 * the {@link #SNP_INDEX_KEY} and {@link #IND_INDEX_KEY} 
 * properties respectively.
 */
public class IndSnpIdxLdrBlock extends SeriesBlock {
	public static final String SNP_INDEX_KEY = "IndSnpIdxLdrBlock.snpIndex";
	public static final String IND_INDEX_KEY = "IndSnpIdxLdrBlock.indIndex";
	
	/**
	 * Depth is only stored here. It is applied to both loaders in commence, so setDepth must come
	 * before commence.
	 */
	protected int depth = 1;
	
	protected IndexLoaderBlock snpLdr;
	protected IndexLoaderBlock indLdr;
	
	/**
	 * Constructor
	 */
	public IndSnpIdxLdrBlock() {
		this(false);
	}
	
	/**
	 * Constructor
	 */
	public IndSnpIdxLdrBlock(boolean legacy) {
		String snp_suf = GenotypeProperties.SNP_SUFFIX;
		String ind_suf = GenotypeProperties.IND_SUFFIX;
		
		// Legacy input switches to the "snp" and "sample" suffixes. Both loaders still read the
		// same IN_STEM.
		if (legacy) {
			snp_suf = GenotypeProperties.LEGACY_SNP_SUFFIX;
			ind_suf = GenotypeProperties.LEGACY_IND_SUFFIX;
		}
		
		snpLdr = new IndexLoaderBlock()
			.setLabel("snps")
			.setSuffix(snp_suf)
			.setInputPropertyKey("IOProperties.IN_STEM")
			.setOutputPropertyKey(SNP_INDEX_KEY);
		
		indLdr = new IndexLoaderBlock()
			.setLabel("individuals")
			.setSuffix(ind_suf)
			.setInputPropertyKey("IOProperties.IN_STEM")
			.setOutputPropertyKey(IND_INDEX_KEY);
	}
	
	/**
	 * Sets the desired depth of the Loading Blocks
	 * 
	 * @param d
	 * @return
	 */
	public IndSnpIdxLdrBlock setDepth(int d) {
		depth = d;
		
		return this;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.BasicProcessor#commence()
	 */
	@Override
	public void commence() {
		// Depth is pushed at commence time, so the last setDepth before commence wins.
		snpLdr.setDepth(depth);
		indLdr.setDepth(depth);
		
		addProcessor(snpLdr);
		addProcessor(indLdr);
		
		super.commence();
	}
	
	/**
	 * Retrieves Sample and Snp Indexes from the Sub {@link Contract}
	 * and places them into the Super Contract for further use.
	 */
	public static class IdxPromoter extends BasicProcessor {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.BasicProcessor#consume(uk.ac.ox.well.t2d.async.Contract, uk.ac.ox.well.t2d.async.Bucket, boolean)
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {	
			// Both indexes are required. The sample index is promoted first, so a missing SNP
			// index throws after the sample index is already in the Super Contract.
			List<String> sampleIdx = (List<String>) c.get(IND_INDEX_KEY);
			if (null == sampleIdx) {
				throw new RequiredPropertyValueNotFound(IND_INDEX_KEY);
			}
			
			c.getSuperContract().put(IND_INDEX_KEY, sampleIdx);
			
			List<String> snpIdx = (List<String>) c.get(SNP_INDEX_KEY);
			if (null == snpIdx) {
				throw new RequiredPropertyValueNotFound(SNP_INDEX_KEY);
			}
			
			c.getSuperContract().put(SNP_INDEX_KEY, snpIdx);
			
			// Passes control on only after both indexes have been promoted.
			getProcessor().consume(c, bin, endOfInput);
		}		
	}
}
