package uk.ac.ox.well.t2d.async.table;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * A TableParser TableCellHandler implementation that allows incoming tables
 * to be fed into an implementation of ArrayHandler.
 * <p>
 * The cell() callback is put to work assembling each line of the table
 * into a String[] where the first line is the header and all
 * subsequent lines contain the cell values that the header describes.
 * <p>
 * The resulting data structure is supplied to the given ArrayHandler
 * together with the line number.
 * <p>
 * Note that this implementation of TableCellHandler expects a header
 * row followed by one or more data rows.
 * 
 * 
 * @param <PO>
 *            the payload type that the Bucket hosts
 */
public class QuickHeaderTableHandler <PO> extends HeaderTableCellHandlerBase<PO> {
	protected ArrayHandler<PO> handler;
	protected String[] requiredColumnHeaders;
	protected int[] columnIndexMap;
	/**
	 * A new array is made for each body line, so handleRecord may keep the one it receives. Slots
	 * for required headers missing from the table or from a short line stay null.
	 */
	protected String[] lineData;
	
	/**
	 * Instantiates a new header table handler.
	 *
	 * @param mh the mh
	 */
	public QuickHeaderTableHandler(ArrayHandler<PO> mh) {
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
		this.lineData = null;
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
			// The array is allocated only at column 1, so each body line must begin there.
			lineData = new String[this.requiredColumnHeaders.length];
		}
		
		int colNo = (int) meta.getColumnNumber();

		// Column numbers start at 1, while columnIndexMap is zero-based.
		colNo--;

		// -1 marks a column that is not wanted, or a later repeat of a wanted label.
		if (-1 != columnIndexMap[colNo]) {
			lineData[columnIndexMap[colNo]] = cellData.toString();
		}
		
		if (meta.isEndOfLine()) {			
			// The handler's result becomes this line's flow-control state.
			return handler.handleRecord(meta.getLineNumber(), lineData, bo);
		}
		else
			return false;
	}
	

	/**
	 * Accumulates the incoming label fields, or checks that a body line
	 * does not contain more cells than the header.
	 *
	 * @param meta the metadata
	 * @param cellData the cell data
	 */
	public void captureCell (TableCellMetadata meta, CharArraySequence cellData) {
		if (isLabelLine) {
			labelList.add(cellData.toString());
		}
		else {
			if (meta.getColumnNumber() > labelList.size()) {
				throw new RuntimeException(
						"Too many cells on line "
						+ meta.getLineNumber() + ". Expecting " + labelList.size() + " cells, but found " + meta.getColumnNumber()
								+ ". Could there be too many cell delimiters on this line?");
			}
		}
	}
	
	/**
	 * At the termination of a line, this function selects the the header line mechanics
	 * or the process the row into the array handler.
	 *
	 * @param meta the metadata
	 * @param cellData the cell data
	 * @param bo the bo
	 * @return always false
	 * @throws Exception the exception
	 */
	public boolean endLine(final TableCellMetadata meta, final CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		if (isLabelLine) {
			detectDuplicateLabels();
			isLabelLine = false;
		}
		else {
			handler.handleRecord(meta.getLineNumber(), lineData, bo);
		}
		return false;
	}

	@Override
	public void endOfHeaderLine() throws Exception {
		super.endOfHeaderLine();
		// Built after super.endOfHeaderLine so labelList is complete and duplicates have already
		// been logged.
		columnIndexMap = buildColumnIndexMap();
	}

	public int[] buildColumnIndexMap() {
		Map<String, Integer> map = new HashMap<String, Integer>();
		for (int i = 0; i < requiredColumnHeaders.length; i++) {
			map.put(requiredColumnHeaders[i], i);
		}

		int[] index = new int[labelList.size()];
		for (int i = 0; i < index.length; i++) {
			index[i] = -1;
		}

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

		return index;
	}

}
