package uk.ac.ox.well.t2d.async.table;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * The Interface ArrayHandler describes a event sink for processing
 * parsed rows of data. Implementations of this interface are expected
 * to handle each record (line) of the table being parsed. 
 * <p>
 * Each record is supplied as a String[] along with an integer record number (line numbers)
 * 
 * @param <PO>
 *            the payload type descriptor used by the Bucket that 
 *            ultimately holds the data being handled by this object.
 */
public interface ArrayHandler <PO> {
	/**
	 * Gets a list of column headers that this handler requires during parsing.
	 * The table being parsed is required to have header fields that match
	 * exactly the contents of the array. The implementation should return
	 * a String[] consisting of the required key values for the incoming MapHandler.
	 * 
	 * @return the required header fields
	 */
	String[] getRequiredColumnHeaders();
	
	
	/**
	 * Called by the bound TableCellHandler
	 * before the first cell in the first row of the table is supplied.
	 * 
	 * @param bo the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception the exception during execution
	 */
	boolean startTable(final Bucket<PO> bo) throws Exception;
	
	/**
	 * Once the final cell in a line is parsed, the contents are 
	 * supplied via the handleRecord() callback. The implementation
	 * of this method should place the data in an appropriate data structure.
	 * Items that could block the read operation such as IO and other long-running
	 * tasks should be performed asynchronously to prevent delays or I/O read timeouts.
	 * 
	 * 
	 * @param recordNumber
	 *            the record number for the record being supplied (from 0)
	 * @param recordData
	 *            the data for the record String[] that matches the expected column headers
	 * @param bucketOut 
	 *            the Bucket hosting the buffer that received incoming data
	 * @return the flow control state
	 * @throws Exception
	 */
	boolean handleRecord(final long recordNumber, final String[] recordData, final Bucket<PO> bucketOut) throws Exception;

	/**
	 * Called after the parse completes so that no additional rows will be supplied.
	 * 
	 * @param bo the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 */
	boolean endTable(final Bucket<PO> bo) throws Exception;
	
	/**
	 * Resets state kept for one table. QuickHeaderTableHandler.clear calls this after resetting
	 * its own header labels, column index map and line array. An implementation that gathers data
	 * across records should drop it here, because the next call it receives may be startTable for
	 * a different table whose header is read afresh.
	 */
	void clear();
	
}
