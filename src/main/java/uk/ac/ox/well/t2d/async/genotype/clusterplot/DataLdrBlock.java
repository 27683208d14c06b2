package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubsetHandler;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.SuffixMdataRdr;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

/**
 * {@link SubSection} for Loading individual data into a {@link GenotypeMatrixSubset}
 * for the Cluster Plotter
 */
public class DataLdrBlock extends MdataLdrBlock {
	
	/**
	 * Constructor
	 */
	public DataLdrBlock(String suffix, String outputPropertyKey) {		
		// The input file is located from IOProperties.IN_STEM plus the given suffix. Because the
		// reader is required, a missing value stops the load.
		setInputPropertyKey("IOProperties.IN_STEM");
		setMetadataReader(new SuffixMdataRdr(suffix));
		getMetadataReader().setIsRequired(true);
		setOutputPropertyKey(outputPropertyKey);
		setParser(new Parser());
	}
	
	/**
	 * Sets the depth of the Metadata Writer
	 * 
	 * @param depth
	 * @return
	 */
	@Override
	public DataLdrBlock setDepth(int depth) {
		// Only the metadata writer's depth changes. Returning this type keeps chained calls typed
		// as DataLdrBlock.
		getMetadataWriter().setDepth(depth);
		
		return this;
	}
	
	/**
	 * Parses In File
	 */
	public static class Parser extends TableParser {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.parser.TableParser#newLogic()
		 */
		@Override
		protected TableParsingLogic newLogic() {
			// Cells are split on whitespace, and each one goes to a GenotypeMatrixSubsetHandler.
			return new WhiteSpaceParsingLogic();
		}

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.parser.TableParser#newHandler()
		 */
		@Override
		protected TableCellHandler newHandler() {
			return new GenotypeMatrixSubsetHandler();
		}
	}
}
