package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.GenericDataFileHandler;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.GenericDataFileParser;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.GenericDataSet;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * The {@link DataSetExtractor} is capable of parsing one dataset in a Affymetrix CHP file that matches 
 * a {@link AffyProperties#AFFY_DATAGROUP_NAME} and a {@link AffyProperties#AFFY_DATASET_NAME}. 
 * <br>
 * {@link AffyProperties#AFFY_DATAGROUP_NAME} and a {@link AffyProperties#AFFY_DATASET_NAME} are initially searched for from the 
 * {@link Contract#metaData} map. If no value is found for that then the values provided to {@link #setDataGroupName(String)}
 * and {@link #setDataSetName(String)} are used. If those are null, then a fatal {@link RequiredPropertyValueNotFound} 
 * is thrown.
 *
 */
public class DataSetExtractor 
	extends AbstractConveyor< DataSetExtractor.Context, ByteBuffer, CharBuffer >
{
	
	/**
	 * The default data group name.
	 */
	protected String defaultDataGroupName ;
	
	/**
	 * The default data set name.
	 */
	protected String defaultDataSetName ;
	
	/**
	 * Set the default data group name. This can be overwritten in the {@link Contract#metaData} 
	 * with the key {@link AffyProperties#AFFY_DATAGROUP_NAME}, which is used at runtime by 
	 * the {@link DataSetExtractor.Context#initialize()} method.
	 * @param name the data group name.
	 * @return the current {@link DataSetExtractor} to allow for method chaining.
	 */
	public DataSetExtractor setDataGroupName( String name )
	{
		defaultDataGroupName = name ;
		return this ;
	}
	
	/**
	 * Set the default dataset name. This can be overwritten in the {@link Contract#metaData} 
	 * with the key {@link AffyProperties#AFFY_DATASET_NAME}, which is used at runtime by 
	 * the {@link DataSetExtractor.Context#initialize()} method.
	 * @param name the dataset name.
	 * @return the current {@link DataSetExtractor} to allow for method chaining.
	 */
	public DataSetExtractor setDataSetName( String name )
	{
		defaultDataSetName = name ;
		return this ;
	}

	@Override
	protected Context newContext() { return new Context() ; }
	
	/**
	 * The {@link Context} manages the {@link GenericDataFileParser} with a {@link GenericDataFileHandler} 
	 * which writes all the information to the payload output {@link CharBuffer}.
	 *
	 */
	public class Context
		extends ProcessingContext< ByteBuffer, CharBuffer >
		implements GenericDataFileHandler
	{
		
		/**
		 * The {@link GenericDataFileParser} used by this {@link Processor}
		 */
		protected GenericDataFileParser parser = new GenericDataFileParser() ;
		
		/**
		 * The requested {@link AffyProperties#AFFY_DATAGROUP_NAME}.
		 */
		protected String dataGroupName ;
		
		/**
		 * The requested {@link AffyProperties#AFFY_DATASET_NAME}.
		 */
		protected String dataSetName ;
		
		/**
		 * The builder that collects the output.
		 */
		protected StringBuilder builder ;
		
		@Override
		public void initialize()
		{
			// The Contract value wins. The exception is thrown only when both the Contract and the
			// default are missing.
			dataGroupName = (String) getContract().get( AffyProperties.AFFY_DATAGROUP_NAME ) ;
			if ( null == dataGroupName ){
				if ( null == defaultDataGroupName )
					throw new RequiredPropertyValueNotFound( AffyProperties.AFFY_DATAGROUP_NAME ) ;
				dataGroupName = defaultDataGroupName ;
			}
			dataSetName = (String) getContract().get( AffyProperties.AFFY_DATASET_NAME ) ;
			if ( null == dataSetName ){
				if ( null == defaultDataSetName )
					throw new RequiredPropertyValueNotFound( AffyProperties.AFFY_DATASET_NAME ) ;
				dataSetName = defaultDataSetName ;
			}
			// A fresh builder is made for each Contract; clear() drops it again.
			builder = new StringBuilder() ;
			// The handler is set before initialize so that every parsed row calls back into this
			// Context.
			parser.setHandler( this ) ;
			parser.initialize() ;
		}
		
		@Override
		public void clear()
		{
			builder = null ;
			dataGroupName = null ;
			dataSetName = null ;
		}
		
		@Override
		public ProcessingResult process( ByteBuffer input, Bucket< CharBuffer > output, 
				boolean endOfContract )
			throws Exception 
		{
			//Feed the whole input to the parser
			while ( input.hasRemaining() )
				parser.next( input.get() ) ;
			// Nothing is emitted until the Contract ends, so the whole dataset is held in the
			// builder.
			if ( endOfContract ){ // Finish and finalise
				builder.append( "\n" ) ;
				// The buffer wraps the builder, so the builder must not change after this point.
				output.setPayload( CharBuffer.wrap( builder ) ) ;
				return ProcessingResult.BOTH_COMPLETE ;
			}
			else
				return ProcessingResult.INPUT_COMPLETE ;
		}
		
		@Override
		public void handleData( GenericDataSet set, Object[] rowData )
		{
			// Rows from any other group or dataset are skipped.
			if ( set.getGroup().getName().equals( dataGroupName ) && set.getName().equals( dataSetName ) ){
				//Append the row, tab separated
				for ( int i = 0 ; i < rowData.length ; i++ ){
					// A tab goes before every value except the very first, with no break between
					// rows. For example, rows [a,b] and [c] give "a\tb\tc", and the only newline
					// is the one added at the end.
					if ( 0 != builder.length() )
						builder.append( "\t" ) ;
					builder.append( rowData[ i ] ) ;
				}
			}
			System.out.flush() ;
		}
		
	}
	
}
