package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.util.regex.Pattern;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * The ChpExtractorBlck is a block that will scan through a directory and extract Affymetrix genotype data.
 *
 */
public class ChpExtractorBlck 
	extends DataSetExtractorBlck
{
	
	/**
	 * The glob pattern to identify a CHP file.
	 */
	protected static final String CHP_FILE_PATTERN = "glob:**.chp.gz" ;
	
	/**
	 * The pattern used to extract the name from a CHP file name.
	 */
	protected static final Pattern CHP_NAME_PATTERN = Pattern.compile( "([\\w-]*)\\.\\w*\\.chp" ) ;
	
	/**
	 * The default constructor.
	 */
	public ChpExtractorBlck()
	{
		// With "**" the glob matches .chp.gz files at any depth under the scanned directory.
		getPathScanner().addPattern( CHP_FILE_PATTERN ) ;
		// For example, "s1-a.x.chp.gz" captures "s1-a". A dot ends the captured part.
		getNameExtractor().setPattern( CHP_NAME_PATTERN ) ;
		// These are only defaults. Values under the AffyProperties keys in the Contract take
		// priority.
		getDataExtractor().setDataGroupName( "MultiData" ).setDataSetName( "Genotype" ) ;
	}
	
	/**
	 * The {@link ExecutionRig} that will execute the block.
	 *
	 */
	public static class Rig extends ExecutionRig
	{
		
		ChpExtractorBlck blck = new ChpExtractorBlck() ;
		
		@Override
		public PrimaryContract execute() throws Exception {
			return execute( blck ) ;
		}
		
		public ChpExtractorBlck getBlock() { return blck ; }
		
	}
	
}
