/*
 * Describes where a parsed cell lies and whether it ends its line.
 */
package uk.ac.ox.well.t2d.async.parser;

public interface TableCellMetadata {

	public long getCharNumber();

	public long getLineNumber();
	
	public long getColumnNumber();

	public boolean isEndOfLine();

}
