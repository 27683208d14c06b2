/*
 * Wraps another cell handler and cuts each line at a fixed column count. Columns below the limit
 * pass through unchanged, the limit column is passed with metadata that reports end of line, and
 * later columns are dropped; all other calls are handed straight to the wrapped handler.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;

public class TableCellLimiter implements TableCellHandler {
	/**
	 * Compared with 1-based column numbers, so a limit of 15 keeps columns 1 to 15.
	 */
	long    		    limit = 15;
	EolEnforcer 		eolEnforcer;
	TableCellHandler    inner;
	
	
	public TableCellLimiter( int cellLimit, TableCellHandler handler ) {
		limit    = cellLimit;
		eolEnforcer = new EolEnforcer();
		inner       = handler;
	}

	@Override
	public void setTableParsingContext( TableParser.TableParsingContext context ) {
		inner.setTableParsingContext(context);
	}

	@Override
	public TableParser.TableParsingContext getTableParsingContext() {
		return inner.getTableParsingContext();
	}

	@Override
	public boolean startTable( Bucket bo ) throws Exception {		
		return inner.startTable(bo);
	}

	@Override
	public boolean cell( TableCellMetadata meta, CharArraySequence cellData, Bucket bo) throws Exception {			
		if( meta.getColumnNumber() == limit ) {
			// One wrapper is reused for every line by pointing it at the current metadata, so the
			// inner handler must not keep it past this call.
			eolEnforcer.inner = meta;
			
			return inner.cell( eolEnforcer, cellData, bo );
		} else if( meta.getColumnNumber() > limit ) {
			return false;
		} else {
			return inner.cell( meta, cellData, bo );
		}
	}

	@Override
	public boolean endTable( Bucket bo ) throws Exception {
		return inner.endTable(bo);
	}

	@Override
	public boolean flush( Bucket bo ) {
		return inner.flush(bo);
	}

	@Override
	public void clear() {
		inner.clear();		
	}
	
	/**
	 * Forwards every query to the wrapped metadata except isEndOfLine, which is forced true.
	 */
	public static class EolEnforcer implements TableCellMetadata {
		TableCellMetadata inner;

		@Override
		public long getCharNumber() {
			return inner.getCharNumber();
		}

		@Override
		public long getLineNumber() {
			return inner.getLineNumber();
		}

		@Override
		public long getColumnNumber() {
			return inner.getColumnNumber();
		}

		@Override
		public boolean isEndOfLine() {
			return true;
		}

		@Override
		public String toString() {
			return inner.toString();
		}
	}
}
