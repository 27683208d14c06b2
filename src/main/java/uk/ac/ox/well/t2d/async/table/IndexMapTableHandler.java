package uk.ac.ox.well.t2d.async.table;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * A TableParser TableCellHandler implementation that reduces the incoming table
 * into an indexed array of fields. Only the header field names that are present
 * in an IndexMapHandler will be delivered to that handler in the order they 
 * appeared in the constructor.
 * <p>
 * The cell() callback is put to work assembling each line of the table
 * into an array of objects where the first line is the header and all
 * subsequent lines contain the cell values that the header describes.
 * <p>
 * Note that this implementation of TableCellHandler expects a header
 * row followed by one or more data rows. Each row supplied to the MapHandler
 * has a record number where headerline is record 0 and first body-line is record 1.
 * 
 * 
 * @param <PO>
 *            the payload type that the Bucket hosts
 */
public class IndexMapTableHandler<PO> extends HeaderTableCellHandlerBase<PO>{
	
	protected IndexMapHandler<PO> handler;
	protected String[] requiredColumnHeaders;
	/**
	 * One slot per header label, holding an index into requiredColumnHeaders, or -1 when the
	 * column is not wanted. It is built when the header line ends and set to null by clear.
	 */
	protected int[] columnIndexMap;
	
	
	/**
	 * Instantiates a new header table handler.
	 *
	 * @param mh the mh
	 */
	public IndexMapTableHandler(IndexMapHandler<PO> mh) {
		this.handler = mh;
		// Required headers are read once here. Later changes to the handler's list are not seen.
		this.requiredColumnHeaders = handler.getRequiredColumnHeaders();
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#clear()
	 */
	@Override
	public void clear() {
		super.clear();
		handler.clear();
		this.columnIndexMap = null;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#startTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startTable(Bucket<PO> bo) throws Exception {
		return handler.startTable(bo);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#endTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean endTable(Bucket<PO> bo) throws Exception {
		return handler.endTable(bo);
	}
	
	

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.HeaderTableCellHandlerBase#bodyCell(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.parser.CharArraySequence, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean bodyCell(TableCellMetadata meta, final CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		if (1 == meta.getColumnNumber()) {
			// startRecord fires on column 1 even when that column is not a required one.
			handler.startRecord(meta, bo);
		}
		
		int colNo = (int) meta.getColumnNumber();

		// Column numbers start at 1, while columnIndexMap is zero-based.
		colNo--;
				
		// -1 marks a column that is not wanted, or a later repeat of a wanted label.
		if (-1 != columnIndexMap[colNo]) {
			handler.cellData(meta, columnIndexMap[colNo], cellData, bo);
		}
				
		if (meta.isEndOfLine()) {
			// The handler's endRecord result becomes this line's flow-control state.
			return handler.endRecord(meta, bo);
		}
		else
			return false;
	}


	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.HeaderTableCellHandlerBase#endOfHeaderLine()
	 */
	@Override
	public void endOfHeaderLine() throws Exception {
		super.endOfHeaderLine();
		// Built after super.endOfHeaderLine so labelList is complete and duplicates have already
		// been logged.
		columnIndexMap = buildColumnIndexMap();
	}
	

	public int[] buildColumnIndexMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < requiredColumnHeaders.length; i++)
			map.put(requiredColumnHeaders[i], i);

		int[] index = new int[labelList.size()];
		for (int i = 0; i < index.length; i++)
			index[i] = -1;

		// build column index map
		Set<String> lblSet = new HashSet<String>();
		for (int i = 0; i < labelList.size(); i++) {
			String lbl = labelList.get(i);
			Integer columnIndex = map.get(lbl);
			// Only the first column carrying a label is mapped. Example: required {id, name} with
			// labels [name, x, id, name] gives [1, -1, 0, -1].
			if (null != columnIndex && !lblSet.contains(lbl)) {
				index[i] = columnIndex;
				lblSet.add(lbl);
			}
		}

		Set<String> notFound = new HashSet<String>();
		notFound.addAll(Arrays.asList(requiredColumnHeaders));
		// Required headers absent from the table are only logged at info level, and their slots
		// are never filled.
		notFound.removeAll(labelList);

		if (!notFound.isEmpty())
			logger.info("Did not find a header for columns: " + notFound);

		return index;
	}
	
}
