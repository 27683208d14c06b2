package uk.ac.ox.well.t2d.async.table;

import java.util.Map;

/**
 * An instance feed by @HeaderTableLoader that provides convenience
 * method for decoding and validaing row data.
 */
public interface HeaderTableEntry {
	
	/**
	 * Sets the content of this entry from a parsed line.
	 *
	 * @param lineNumber the line number of the input
	 * @param lineData the column headers and the incoming line data
	 * @throws Exception the exception
	 */
	void set(final long lineNumber, final Map<String, String> lineData) throws Exception; 
	
	/**
	 * Validates the content of this entry.
	 *
	 * @throws Exception the exception
	 */
	void validate() throws Exception;
}
