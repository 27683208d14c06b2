package uk.ac.ox.well.t2d.async.transpose;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

/** For use by Striper. Receives cells from parsers. */
public interface SimpleCellHandler {
	
	/**
	 * Indices are zero-based. Row 0 is the first row of a column.
	 */
	public void cell(int rowIdx, int colIdx, CharArraySequence cas);
}
