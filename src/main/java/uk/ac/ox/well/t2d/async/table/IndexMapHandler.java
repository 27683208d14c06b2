package uk.ac.ox.well.t2d.async.table;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * The Interface IndexMapHandler describes a event sink for processing
 * parsed rows of data. Implementations of this interface are expected
 * to handle each record (line) of the table being parsed. 
 * <p>
 * Implementing classes are essentially tasked with breaking each row of data
 * into named line fields is some sensible way. 
 * <p>
 * Records do not need to implement state. The implementation can cache
 * indexes into the incoming line data however the caller will assure
 * successive invocations of this interface the implementing class must
 * not assume its outputs are thread safe.
 * 
 * @param <PO>
 *            the payload type descriptor used by the Bucket that 
 *            ultimately holds the data being handled by this object.
 */
public interface IndexMapHandler <PO> {
	/**
	 * Gets a list of column headers that this handler requires during parsing.
	 * The table being parsed is required to have header fields that match
	 * exactly the contents of the list of case sensitive strings. The implementation
	 * should return a String[] consisting of the required key values for the incoming MapHandler.
	 * 
	 * @return the required header fields
	 */
	String[] getRequiredColumnHeaders();
	
	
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
	 * This method is called immediately before each record (row or line) of the table
	 * is processed.
	 * 
	 * @param meta metadata describing this record
	 * @param bucketOut
	 *            the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception the exception during execution
	 */
	boolean startRecord(final TableCellMetadata meta, final Bucket<PO> bucketOut) throws Exception;
	
	/**
	 * Called for each body cell whose column header is one of the required column headers.
	 * Items that could block the read operation such as IO and other long-running
	 * tasks should be performed asynchronously to prevent delays or I/O read timeouts.
	 * 
	 * @param meta
	 *            metadata describing this cell
	 * @param columnIndex
	 *            the index of the column within the required column headers
	 * @param cellData
	 *            the content of the cell
	 * @param bucketOut
	 *            the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 *             the exception during execution
	 */
	boolean cellData(final TableCellMetadata meta, int columnIndex, final CharSequence cellData, final Bucket<PO> bucketOut) throws Exception;
	
	/**
	 * This method is called at the end of each body line of this table immediately
	 * after all the cells of the line have been parsed. Implementations of this 
	 * method should place the cell content into a data-structure 
	 * 
	 * @param meta
	 *            metadata describing this record
	 * @param bucketOut
	 *            the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 *             the exception during execution
	 */
	boolean endRecord(final TableCellMetadata meta, final Bucket<PO> bucketOut) throws Exception;
	

	/**
	 * Called after the parse completes so that no additional rows will be supplied.
	 * 
	 * @param bo the bucket hosting the Map&lt;String,String&gt; being parsed
	 * @return the flow control state
	 * @throws Exception
	 */
	boolean endTable(final Bucket<PO> bo) throws Exception;
	
	/**
	 * Resets state kept for one table. IndexMapTableHandler.clear calls this after clearing its
	 * header labels and dropping its column index map, so the next table's header is read afresh.
	 * The implementations in this package set their line buffer to null. IndexMapBuffer then needs
	 * startTable again before any record, while IndexArrayHandler allocates a new array in
	 * startRecord anyway. IndexMapTableHandler reads getRequiredColumnHeaders only once, in its
	 * constructor, so it is not read again after clear.
	 */
	void clear();
	
}
