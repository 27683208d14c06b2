package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.plot.ClusterPlot;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.plot.ClusterPlotGenerator;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.plot.ClusterPlotter;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;

/**
 * Generates a different ClusterPlot for every {@link GenotypeMatrixSubset}
 * in the Super Contract under the key {@link #XY_DATA_KEY}
 */
public class ClstrPlttrBlock extends SubSection {	
	/**
	 * These key strings are shared with other blocks. Renaming one breaks the lookups that depend
	 * on it.
	 */
	public static final String ALLELE_DATA_KEY = "ClusterPlot.alleles";
	public static final String XY_DATA_KEY = "ClusterPlot.XY";
	public static final String PLOT_EXCLUDED_KEY = "ClusterPlot.PlotExcluded";
	public static final String PLOT_FORMAT_KEY = "ClusterPlot.PlotFormat";
	public static final String HTML_FORMAT = "HTML"; 
			
	@Override
	public void commence() {
		// Generate Cluster Plot Data
		super.addProcessor(new ClusterPlotGenerator());
		
		// So That we can have a list of Cluster Plots
		super.addProcessor(new CollectionSerializer<ClusterPlot>());
		
		// Each plot from the serialized list is formatted, rendered, encoded and written on its
		// own branch. The Demultiplexer below gathers the resulting paths.
		super.addProcessor(new ParallelMultiplexer());
		// Must run before the plotter and writer so that each plot's out path is already set in
		// the contract.
		super.addProcessor(new ClsterPltPthFormatter());
		super.addProcessor(new ClusterPlotter());
		super.addProcessor(new CharacterEncoder());
		super.addProcessor(new AsynchronousFileChannelWriter());
		
		super.addProcessor(new Demultiplexer<Path>());
		
		super.commence();
	}

	/**
	 * Sets the output file path of each Cluster Plot in the Contract
	 */
	public class ClsterPltPthFormatter extends BasicProcessor {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.BasicProcessor#consume(uk.ac.ox.well.t2d.async.Contract, uk.ac.ox.well.t2d.async.Bucket, boolean)
		 */
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			// Required. Without it every plot fails with a RuntimeException.
			String dirStr = (String) c.get("IOProperties.OUT_DIRECTORY");

			if (null == dirStr) {
				throw new RuntimeException("No Out Directory Path found!!");
			}
			
			// Check Plot Format
			String formatStr = (String) c.get(PLOT_FORMAT_KEY);
			boolean plotHtml = false;
			// Case-insensitive, so "html" and "Html" both select HTML. Any other or missing value
			// gives SVG.
			if (null != formatStr && HTML_FORMAT.equalsIgnoreCase(formatStr)) {
				plotHtml = true;
			}
			
			Path dirPath = null;
			try {			
				Path baseDir = IOProperties.getBaseDir(c);
				// The out directory is resolved against the base directory.
				// Files.createDirectories does not fail when the directory already exists.
				// IOException is wrapped because consume cannot throw checked exceptions.
				dirPath = IOProperties.toPath(baseDir, dirStr);
				Files.createDirectories(dirPath);
			} catch (IOException ioe) {
				throw new RuntimeException(ioe);
			}
			
			ClusterPlot plot = (ClusterPlot) bin.getPayload();
			
			StringBuilder sb = new StringBuilder();

			// File name is id, then an optional ".FilterLabel", then the extension. For example id
			// "rs1" with label "cases" gives "rs1.cases.svg".
			sb.append(plot.getId());
			
			// Add Filter Label if it is present
			if (plot.getMetadata().containsKey("FilterLabel")) {
				sb.append(".");
				sb.append(plot.getMetadata().get("FilterLabel"));
			}
			
			// Add Appropriate file extension
			if (plotHtml) {
				sb.append(".html");
			} else {
				sb.append(".svg");
			}
			
			// OUT_PATH is overwritten for every plot, so it always refers to the plot currently
			// passing through.
			Path path = dirPath.resolve(sb.toString());
			
			// Attach Out Path to Contract
			c.put("IOProperties.OUT_PATH", path);
			
			getProcessor().consume(c, bin, endOfInput);
		}
	}
}
