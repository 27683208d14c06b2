package uk.ac.ox.well.t2d.async.genotype.zcall;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.parser.ColumnParser;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * The order of the processors matters, because each step reads a contract key or payload that the
 * step before it produced.
 */
public class ZcallMatrixTransformerBlck extends SubSection {

	public static final String SAMPLE_INCLUSION_SET_PATH = "ZcallMatrixTransformerBlck.SAMPLE_INCLUSION_SET_PATH";

	public ZcallMatrixTransformerBlck() {
		super(false);

		// Set up a LDR to load the set
		ColumnParser.SetLdrBlock mdtLdr = new ColumnParser.SetLdrBlock();
		mdtLdr.setInputPropertyKey(SAMPLE_INCLUSION_SET_PATH);
		mdtLdr.setOutputPropertyKey(ZcallMatrixTransformer.SAMPLE_INCLUSION_SET);
		addProcessor(mdtLdr);

		// Take IOProperties on the In as required
		addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("IOProperties.IN_PATH"));

		// Load the matrix file
		addProcessor(new FileLdrBlock.Character());

		// Process the matrix file
		addProcessor(new ZcallMatrixTransformer());

		// write out the result
		addProcessor(new FileWrtrBlock.CharWrtr());
	}

	/**
	 * Runs the whole block as a single execution, for testing.
	 */
	static public class Rig extends ExecutionRig {
		@Override
		public PrimaryContract execute() throws Exception {
			return execute(new ZcallMatrixTransformerBlck());
		}
	}
}
