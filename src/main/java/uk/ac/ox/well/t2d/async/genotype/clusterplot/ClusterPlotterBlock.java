package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.svg.SvgTrnscdrBlck;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * Execution Block that Loads individual, probe, axes data
 * and generates Cluster Plots from the XY Data of each Snp.
 * All Cluster Plots are output to the same Out Directory
 */
public class ClusterPlotterBlock extends SeriesBlock {
	protected XyLdrBlock xyLdr;
	protected BedLdrBlock bedLdr;
	protected ClstrPlttrBlock plotter;
	
	public ClusterPlotterBlock() {
		// Defaults to the current, non-legacy file suffixes.
		this(false);
	}
	
	public ClusterPlotterBlock(boolean legacy) {
		// The legacy flag affects only the XY loader.
		xyLdr = new XyLdrBlock(legacy);
		bedLdr = new BedLdrBlock();
		plotter = new ClstrPlttrBlock();
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.BasicProcessor#commence()
	 */
	@Override
	public void commence() {
		// Load XY data
		super.addProcessor(xyLdr);
		// Load or set Bed Data
		super.addProcessor(bedLdr);
		
		// Generate ClusterPlots
		super.addProcessor(plotter);
		
		// Forward Token to Contract
		super.addProcessor(new Token.TokenForwarder());
		
		// So Suffix can be used
		super.addProcessor(new MetadataReader()
				.setIsRequired(true)
				.setPropertyKey("IOProperties.OUT_DIRECTORY"));

		
		// Create Svg File
		super.addProcessor(new SvgTrnscdrBlck());
		
		super.commence();
	}
	
	public static class Rig extends ExecutionRig {
		
		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.testing.ExecutionRig#execute()
		 */
		@Override
		public PrimaryContract execute() throws Exception {
			// Wraps the block in an outer series so the rig executes it like any other processor
			// chain.
			SeriesBlock sb = new SeriesBlock();
			sb.addProcessor(new ClusterPlotterBlock());
			
			return execute(sb);
		}
	}
	
	/**
	 * 
	 * @param args
	 */
	public static void main(String[] args) throws Exception {
		Rig rig = new Rig();
		
		// Needs at least two arguments. With fewer, an ArrayIndexOutOfBoundsException is thrown
		// before anything runs.
		rig.initialize(args[0], args[1]);
		
		rig.execute();
	}
}
