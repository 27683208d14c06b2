/*
 * Parses a comma-separated annotation file into AnnotationEntry objects, one per data row. Each
 * cell first passes through a limiter that keeps at most fifteen columns, then through
 * AnnotationHandler, which strips surrounding double quotes and drops any line whose first cell
 * starts with '#', before the header-table handler sees it.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.HeaderTableLoader;
import uk.ac.ox.well.t2d.async.table.MapHandler;

public class AnnotationLoader extends HeaderTableLoader {

	@Override
	protected HeaderTableEntry newEntry() {
		return new AnnotationEntry();
	}

	@Override
	protected TableParsingLogic newLogic() {
		CsvParsingLogic logic = new CsvParsingLogic();
		logic.setCellSeparator(',');
		
		return logic;
	}

	@Override
	protected TableCellHandler<Collection> newHandler() {
		AnnotationHandler ah = new AnnotationHandler( new HeaderTableEntryHandler() );
		// Cells beyond column 15 never reach the handler, and the fifteenth is reported to it as
		// the end of the line.
		return new TableCellLimiter(15, ah);
	}
	
	public class AnnotationHandler extends HeaderTableHandler {
		/**
		 * Set by a '#' first cell and cleared at that line's end, so every later cell of a comment
		 * line is swallowed.
		 */
		boolean isCommentLine = false;
		
		public AnnotationHandler( MapHandler mh ) {
			super(mh);
		}
		
		@Override
		public boolean cell( TableCellMetadata meta, CharArraySequence cellData, Bucket bo ) throws Exception {
			CharArraySequence cleanCellData = removeQuotes( cellData );
			
			if( isCommentLine ) {
				if( meta.isEndOfLine() ) isCommentLine = false;
				
				return false;
			}
			
			if( 1 == meta.getColumnNumber() ) {
				if( AffyProperties.isCommentPrefix( cleanCellData ) ) {
					isCommentLine = true;
					
					if( meta.isEndOfLine() ) isCommentLine = false;
					
					return false;
				} else {
					return super.cell( meta, cleanCellData, bo );
				}
			} else {
				return super.cell( meta, cleanCellData, bo );
			}
		}
	}
	
	/**
	 * Removes at most one double quote at each end: a cell holding rs123 wrapped in quotes becomes
	 * rs123, and a lone leading quote is dropped too; an empty sequence is returned unchanged.
	 */
	public CharArraySequence removeQuotes( CharArraySequence cas ) {
		boolean substring = false;
		
		int from = 0;
		int to   = cas.length();
		
		if( 0 == to ) {
			return cas;
		}
		
		if( cas.charAt(from) == '"' ) {
			from = 1;
			substring = true;
		}
		
		if( cas.charAt(to-1) == '"' ) {
			to -= 1;
			substring = true;
		}
		
		if( substring ) {
			return cas.subSequence(from, to);
		}
		
		return cas;
	}
}
