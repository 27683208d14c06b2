package uk.ac.ox.well.t2d.async.table;

import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * The Interface MapHandler describes a event sink for processing
 * parsed rows of data. Implementations of this interface are expected
 * to handle each record (line) of the table being parsed. 
 * <p>
 * Each record is supplied as a Map&lt;String,String&gt; along with an integer record number (line numbers)
 * 
 * @param <PO>
 *            the payload type descriptor used by the Bucket that 
 *            ultimately holds the data being handled by this object.
 */
public interface MapHandler <PO> {

	/**
	 * Called by the bound TableCellHandler
	 * before the first cell in the first row of the table is supplied.
	 * 
	 * @param bo
	 *            the bo
	 * @return the flow control state
	 * @throws Exception
	 *             the exception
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
	 *            the Map&lt;String,String&gt; supplied to the implementing class
	 * @param bucketOut
	 *            the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 *             the exception during execution
	 */
	boolean handleRecord(final long recordNumber, final Map<String, String> recordData, final Bucket<PO> bucketOut) throws Exception;

	/**
	 * Provides opportunity to flush any partial
	 * and incomplete chunk of data to the Bucket.
	 *
	 * @param bo the bo
	 * @return true, if successful
	 */
	boolean flush(Bucket<PO> bo);


	/**
	 * Called after the parse completes so that no additional rows will be supplied.
	 * 
	 * @param bo the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 */
	boolean endTable(final Bucket<PO> bo) throws Exception;
	
	/**
	 * Resets state kept for one table. HeaderTableHandler.clear calls this after resetting its own
	 * labels, duplicate map and line map. A handler that accumulates across records should drop
	 * that data here, because the next call may be startTable for a new table. MapHandlerBase
	 * leaves this empty.
	 */
	void clear();
	
}
