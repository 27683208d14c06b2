package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.calls.AnnotationEntry;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

/**
 * The {@link ChpExtractTransformer} is a {@link TableParser} that is responsible for parsing the 
 * Chp extract file. Each row holds an individual ID followed by groups of columns per probe, 
 * and the call columns are translated using the Affymetrix annotation of each probe. 
 * <br>
 * It outputs a 2-element Object[] {@link Bucket}. 0 is the allele data and 1 is the XY data.
 * <br>
 * It appends the lists of probe names as {@value #PROBE_LIST} and individual IDs as {@value #IND_LIST} to the {@link Contract}.
 *
 */
public class ChpExtractTransformer 
	extends TableParser
{
	
	/**
	 * The key for the {@link Contract#metaData} map for the {@link List} of Affymetrix Probe Ids.
	 * The type is String.
	 */
	public static final String PROBE_LIST = "ChpExtractTransformer.PROBE_LIST" ;

	/**
	 * The key for the {@link Contract#metaData} map for the {@link List} of Individuals IDs.
	 * The type is String.
	 */
	public static final String IND_LIST = "ChpExtractTransformer.IND_LIST" ;

	@Override
	protected TableParsingLogic newLogic() { return new WhiteSpaceParsingLogic() ; }

	@Override
	protected TableCellHandler newHandler() { return new ChipExtractHandler() ; }
	
	/**
	 * The specific handler for Chp extract data.
	 *
	 */
	public class ChipExtractHandler
		extends TableCellHandlerBase< Object[] >
	{
		
		List< String > indList ;
		
		List< String > probeList ;
		
		StringBuilder alleleData = new StringBuilder( 10000 ) ;
		
		StringBuilder xyData = new StringBuilder( 10000 ) ;
		
		Map< String, AnnotationEntry > annotationMap ;
		
		AnnotationEntry snpAnnotation ;
		
		/**
		 * This is an estimate in bytes. For example, 3000 allele chars and 2000 XY chars give
		 * (3000 + 2000) * 2 = 10000.
		 */
		public int getBufferSize() 
		{
			//Two builders, two bytes per char.
			int i = 0 ;
			i += alleleData.length() ;
			i += xyData.length() ;
			i *= 2 ;
			return i ;
		}
		
		@Override
		public boolean startTable( Bucket< Object[] > bucket )
				throws Exception 
		{
			// New lists are made for each table because the previous ones were handed to the
			// Contract in endTable.
			indList = new ArrayList< String >( 10000 ) ;
			probeList = new ArrayList< String >( 100000 ) ;
			annotationMap = (Map< String, AnnotationEntry >) getContractMetadata( "affy_annotation_map" ) ;
			if ( null == annotationMap )
				throw new RequiredPropertyValueNotFound( "affy_annotation_map" ) ;
			// The builders are reused across tables, so they are emptied here.
			alleleData.setLength( 0 ) ;
			xyData.setLength( 0 ) ;
			return false ;
		}
		
		@Override
		public boolean cell( TableCellMetadata meta, CharArraySequence cellData, 
				Bucket< Object[] > bucket )
				throws Exception 
		{
			
			// Column numbers start at 1. Column 1 holds the IID and every later column belongs to
			// a probe group.
			if ( 1L == meta.getColumnNumber() )
				handleIid( meta, cellData ) ;
			else{
				//Methods calls based on column data:
				/*
				 * From column 2, the columns repeat in groups of six per probe:
				 * 0 - Probe Id
				 * 1 - Call
				 * 3 - first intensity, copied to the XY data
				 * 4 - second intensity, copied to the XY data
				 * The other columns are ignored.
				 */
				//Construct the modulus
				int mod = (int)( ( meta.getColumnNumber() - 2l ) % 6l ) ;
				switch( mod )
				{
					case 0:
						handleProbeSetName( meta, cellData ) ;
						break ;
					case 1:
						handleCall( meta, cellData ) ;
						break ;
					case 3:
						// A tab before the first intensity and a space before the second make each
						// probe one "X Y" field.
						xyData.append( "\t" ).append( cellData ) ; //Copy what is here
						break ;
					case 4:
						xyData.append( " " ).append( cellData ) ; //Copy what is here
						break ;
				}
			}
			
			if ( meta.isEndOfLine() ){
				alleleData.append( "\n" ) ;
				xyData.append( "\n" ) ;
				//Check the buffer size
				if ( ChpExtractTransformer.this.getBufferCapacity() < getBufferSize() ){
					setPayload( bucket ) ;
					return true ;
				}
			}
			return false ;
		}
		
		/**
		 * Manages a IID argument.
		 * @param meta the meta data wrapper.
		 * @param cellData the data being parsed.
		 */
		public void handleIid( TableCellMetadata meta, CharArraySequence cellData )
		{
			// The IID is trimmed before it is stored and written, so surrounding whitespace never
			// reaches the output or the list.
			String iid = cellData.toString().trim() ;
			indList.add( iid ) ;
			alleleData.append( iid ) ;
			xyData.append( iid ) ;
		}
		
		/**
		 * Manages a probe name argument.
		 * @param meta the meta data wrapper.
		 * @param cellData the data being parsed.
		 */
		public void handleProbeSetName( TableCellMetadata meta, CharArraySequence cellData )
		{
			String snp = cellData.toString() ;
			if ( 1l == meta.getLineNumber() ) //Record the list of probes only on the first row
				probeList.add( snp ) ;
			// snpAnnotation is kept for the call column that follows, so the probe id must come
			// before the call in each group.
			snpAnnotation = annotationMap.get( snp ) ;
			if ( null == snpAnnotation )
				throw new RuntimeException( "Found unknown Affymetrix probe id: " + snp ) ;
		}
		
		/**
		 * Manages a call to translate, appending it to the allele data using {@link ChipExtractHandler#snpAnnotation}.
		 * @param meta the meta data wrapper.
		 * @param cellData the data being parsed.
		 */
		public void handleCall( TableCellMetadata meta, CharArraySequence cellData )
		{
			// Only the first character of the call cell is used.
			char call = cellData.charAt( 0 ) ;
			alleleData.append( "\t" ) ;
			snpAnnotation.appendChpCallInfo( alleleData, call ) ;
		}
		
		@Override
		public boolean endTable( Bucket< Object[] > bucket )
				throws Exception 
		{
			// This emits the rows still buffered. The lists reach the Contract only here, after
			// the last row.
			setPayload( bucket ) ;
			getContract().put( IND_LIST, indList ) ;
			getContract().put( PROBE_LIST, probeList ) ;
			return false ;
		}
		
		/**
		 * Set the allele and XY data as {@link CharBuffer}s to the payload of the {@link Bucket}.
		 */
		public void setPayload( Bucket< Object[] > bucket )
		{
			// Element 0 carries the allele data and element 1 the XY data. Their order must match
			// the branch order in ChpExtractTransformerBlck.
			Object[] array = new CharBuffer[ 2 ] ;
			array[ 0 ] = toCharBuffer( alleleData ) ;
			array[ 1 ] = toCharBuffer( xyData ) ;
			bucket.setPayload( array ) ;
		}
		
		/**
		 * Converts a {@link StringBuilder} to a {@link CharBuffer}.
		 * As a side-effect, also sets the length of sb to 0 to be reprocessed.
		 */
		public CharBuffer toCharBuffer( StringBuilder sb )
		{
			CharBuffer cb = CharBuffer.wrap( sb.toString() ) ;
			// toString copies the contents, so emptying the builder does not affect the returned
			// buffer.
			sb.setLength( 0 ) ;
			return cb ;
		}

	}

}
