package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.file.Path;
import java.nio.file.Paths;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Token;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;

/**
 * The AffymetrixExtractorBlock contains all of the {@link Processor}s required to 
 * extract Affymetrix Chp data into a working extract file and transform that extract
 * into the output files in the "IOProperties.OUT_DIRECTORY" directory.
 * <br>
 * To use, this block requires "IOProperties.OUT_DIRECTORY" and "dataset_name" in the {@link Contract}.
 *
 */
public class AffymetrixExtractorBlock
	extends SubSection
{
	
	/**
	 * The property to store the full extract path.
	 */
	protected static final String AFFY_FULL_EXTRACT_PATH = "affy_full_extract_path" ;
	
	@Override
	public void commence()
	{
		// ChpToExtract writes the extract file that ExtractToComponent later reads from the same
		// AFFY_FULL_EXTRACT_PATH, so the two must keep this order.
		addProcessor( new ChpToExtract() ) ;
		addProcessor( new Token.TokenForwarder() ) ;
		addProcessor( new ExtractToComponent() ) ;
		super.commence() ;
	}

	@Override
	public void setupSubContract( Contract c )
	{
		//This method must be invoked once the new Contract is populated with metadata properties.
		//It takes the IOProperties.OUT_DIRECTORY property and adds the IOProperties.OUT_STEM property.
		//The OUT_STEM property has the dataset_name appended to the end. 
		String outDirStr = (String) c.get( "IOProperties.OUT_DIRECTORY" ) ; 
		// Both properties are checked before anything is written to the Contract, so a missing
		// value leaves it unchanged.
		if ( null == outDirStr )
			throw new RequiredPropertyValueNotFound( "IOProperties.OUT_DIRECTORY" ) ;
		String datasetStr = (String) c.get( "dataset_name" ) ;
		if ( null == datasetStr )
			throw new RequiredPropertyValueNotFound( "dataset_name" ) ;
		Path outDirPath = Paths.get( outDirStr ) ;
		Path workingDirPath = outDirPath.resolve( "00.working/" ) ;
		c.put( "IOProperties.WORKING_DIR", workingDirPath.toString() ) ;
		//Set the working extract file path
		Path extractFilePath = workingDirPath.resolve( "all_extract.txt.gz" ) ;
		// Stored as a Path rather than a String, unlike IOProperties.WORKING_DIR above.
		c.put( AFFY_FULL_EXTRACT_PATH, extractFilePath ) ;
		
		// For example, "/data/out" and "setA" give the stem "/data/out/setA".
		c.put( "IOProperties.OUT_STEM", outDirPath.toString() + "/" + datasetStr ) ;
		super.setupSubContract( c ) ;
	}
	
	/**
	 * The {@link Processor} wrapper for the {@link ChpExtractorBlck}
	 */
	public static class ChpToExtract
		extends ChpExtractorBlck
	{
		
		@Override
		public void setupSubContract( Contract c )
		{
			// The shared extract path becomes the extractor's IOProperties.OUT_PATH, so it writes
			// the extract where the transformer will look.
			convertRequiredProperty( c, AFFY_FULL_EXTRACT_PATH, "IOProperties.OUT_PATH" ) ;
			super.setupSubContract( c ) ;
		}
		
	}
	
	/**
	 * The {@link Processor} wrapper for the {@link ChpExtractTransformerBlck}
	 */
	public static class ExtractToComponent
		extends ChpExtractTransformerBlck
	{
		
		@Override
		public void setupSubContract( Contract c )
		{
			// The same extract path becomes IOProperties.IN_PATH, so this block reads what
			// ChpToExtract wrote.
			convertRequiredProperty( c, AFFY_FULL_EXTRACT_PATH, "IOProperties.IN_PATH" ) ;
			super.setupSubContract( c ) ;
		}
		
	}

}
