/*
 * Converts a comma-separated call table into tab-separated genotype text, one output line per
 * marker row. The first cell of a row is looked up in the probe-keyed annotation map from the
 * contract, and every later cell is turned into an allele pair through that entry. Lines starting
 * with '#' and the row whose first cell is probeset_id are collected rather than converted, and
 * both lists go into the contract at table end. Text builds up in one buffer that is handed out as
 * a payload whenever it reaches charMaxGuide characters and once more at table end.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.processors.NullPayloadManager;

public class CallTransformer extends TableParser<CharBuffer> {
	public final static String COMMENT_DATA = "AffyCallTransformer.CommentData";
	
	public final static String HEADER_LINE = "AffyCallTransformer.HeaderLine";

	/**
	 * Acts as a flush threshold and initial buffer size, not a hard cap: the check runs after
	 * whole cells, so a payload can exceed it.
	 */
	protected int charMaxGuide = 500000;
	
	protected boolean trueSnpsOnly = false;
	
	/**
	 * When set, no genotype text is produced; only comment and header lines are gathered.
	 */
	protected boolean annotationAndHeaderOnly = false;
	
	public CallTransformer() {
		setPayloadManager( new NullPayloadManager<CharBuffer>() );		
	}

	public CallTransformer setCharMaxGuide(int guide) {
		charMaxGuide = guide;
		
		return this;
	}
	
	public CallTransformer setTrueSnpsOnly( boolean value ) {
		trueSnpsOnly = value;
		
		return this;
	}
	
	public CallTransformer setAnnotationAndHeaderOnly( boolean value ) {
		annotationAndHeaderOnly = value;
		
		return this;
	}
	
	@Override
	protected TableParsingLogic newLogic() {
		return new CsvParsingLogic();
	}

	@Override
	protected TableCellHandler<CharBuffer> newHandler() {
		return new CallHandler();
	}

	public class CallHandler extends TableCellHandlerBase<CharBuffer> {
		StringBuilder sb;
		
		List<String> commentData;
		
		List<String> headerLine;
		
		boolean isHeaderLine;
		
		boolean isCommentLine;
		
		Map<String, AnnotationEntry> annotationMap;
		
		AnnotationEntry snpAnnotation;
		
		public CallHandler() {
			sb = new StringBuilder( charMaxGuide );
			isHeaderLine = false;
			commentData = new ArrayList<String>();
		}
		
		@Override
		public boolean startTable( Bucket<CharBuffer> bo ) throws Exception {
			// Lists and flags are rebuilt here because endTable sets the lists to null, so
			// startTable must run before any cell.
			annotationMap = (Map<String, AnnotationEntry>)getContractMetadata( AffyProperties.ANNOTATION_MAP );
			
			if( null == annotationMap ) throw new RequiredPropertyValueNotFound( AffyProperties.ANNOTATION_MAP );

			commentData = new ArrayList<String>();
			headerLine  = new ArrayList<String>();			
			isHeaderLine = false;
			isCommentLine = false;
			
			return false;
		}

		@Override
		public boolean cell( TableCellMetadata meta, CharArraySequence cellData, Bucket<CharBuffer> bo ) throws Exception {	
			if( isCommentLine ) {
				if( meta.isEndOfLine() ) isCommentLine = false;
				
				return false;
			}
			
			if( isHeaderLine ) {
				headerLine.add( cellData.toString() );
				
				if( meta.isEndOfLine() ) {
					isHeaderLine = false;
				}

				return false;
			}
			
			if( 1 == meta.getColumnNumber() ) {				
				if( AffyProperties.isCommentPrefix( cellData ) ) {
					commentData.add( cellData.toString() );
					// A one-cell comment line already ends here, so the flag is only left set when
					// more cells follow.
					isCommentLine = ! meta.isEndOfLine();
					
					return false;
				} else if( cellData.equalsCharSeq("probeset_id") ) {
					isHeaderLine = true;
					headerLine.add( cellData.toString() );

					if( meta.isEndOfLine() ) isHeaderLine = false;
					
					return false;
				}
				
				String id = cellData.toString().trim();
				// The ID is trimmed before lookup; an ID absent from the map stops parsing with an
				// exception instead of being skipped.
				snpAnnotation = annotationMap.get( id );
				
				if( null == snpAnnotation ) {
					throw new RuntimeException("Found unknown Affymetrix probe id: " + id );					
				} else {					
					if( isSnpRequired() ) {
						snpAnnotation.appendSnpInfo(sb);
					}
				}
				
				return false;
			} else {
				// Rows filtered out by isSnpRequired still pass through here, so their calls are
				// dropped with no output.
				if( ! isSnpRequired() ) {
					return false;
				}
				
				//convert the call in this cell
				char call = cellData.charAt(0);
				// Only the first character of the cell counts; "2" with alleles C and T adds a tab
				// and then "T T".
				sb.append("\t");
				snpAnnotation.appendCallInfo(sb, call );			
				
				if( meta.isEndOfLine() ) sb.append("\n");
			}
			
			// Reached only after a call cell, since the first-column branch returns earlier; the
			// buffer is emptied into the payload before true is returned.
			if( sb.length() >= charMaxGuide  ) {
				bo.setPayload(toCharBuffer());
				
				return true;
			}
			
			return false;
		}
		
		protected boolean isSnpRequired() {
			if( annotationAndHeaderOnly ) {
				return false;
			}
			
			if( ! snpAnnotation.isValid() ) {
				return false;
			}
			
			if( trueSnpsOnly && ! snpAnnotation.isTrueSnp() ) {
				return false;
			}
			
			return true;
		}
		
		@Override
		public boolean endTable( Bucket<CharBuffer> bo ) throws Exception {
			bo.setPayload(toCharBuffer());
			
			getContract().put( COMMENT_DATA, commentData);
			getContract().put( HEADER_LINE, headerLine );
			
			commentData = null;
			headerLine  = null;
			
			return false;
		}
		
		public CharBuffer toCharBuffer() {
			CharBuffer cb = CharBuffer.wrap( sb.toString() );
			sb.setLength( 0 );
			
			return cb;			
		}
	}
}
