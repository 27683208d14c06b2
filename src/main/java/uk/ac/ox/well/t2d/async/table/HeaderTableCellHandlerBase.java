package uk.ac.ox.well.t2d.async.table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * This abstract base class implements the logic needed to decode the column header fields and 
 * detect duplicates. It provides utility methods to help decode body data and cache previous
 * column headers.
 * 
 * 
 * @param <PO>
 *            the payload type that this handler will parse
 */
public abstract class HeaderTableCellHandlerBase <PO> extends TableCellHandlerBase<PO> {
	/**
	 * Shared by every subclass; warnings from detectDuplicateLabels are logged under this name.
	 */
	public static final Logger logger = LoggerFactory.getLogger(QuickHeaderTableHandler.class);
	
	/**
	 * True until the last cell of the first non-blank line arrives; every cell before that is
	 * taken as a header label.
	 */
	boolean isLabelLine;
	List<String> labelList = new ArrayList<String>();
	Map<String,Integer> duplicateLabels = new LinkedHashMap<String,Integer>();
	
	/**
	 * Instantiates a new header table cell handler base.
	 */
	public HeaderTableCellHandlerBase() {
		this.isLabelLine = true;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#clear()
	 */
	@Override
	public void clear() {
		isLabelLine = true;
		labelList.clear();
		duplicateLabels.clear();
	}


	@Override
	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		// A line made of one empty cell counts as blank and is skipped. It becomes neither a
		// header nor a record, so blank lines before the header or between rows are ignored.
		if (1 == meta.getColumnNumber() && meta.isEndOfLine() && 0 == cellData.length()) {
			return false;
		}
		
		if (isLabelLine) {
			headerCell(meta, cellData, bo);
			return false;
		} else {
			// Column numbers start at 1, so a body line may hold as many cells as there are labels
			// but no more. Shorter lines are allowed.
			if (meta.getColumnNumber() > labelList.size()) {
				throw new RuntimeException(
						"Too many cells on line "
						+ meta.getLineNumber() + ". Expecting " + labelList.size() + " cells, but found " + meta.getColumnNumber()
								+ ". Could there be too many cell delimiters on this line?");
			}

			return bodyCell(meta, cellData, bo);
		}
	}

	/**
	 * Once the header line is parsed, this method is called signaling that body operations have now started. 
	 * The subclass implementation of this method can overriding in order to take action immediately 
	 * following detection of the final header line column. 
	 *
	 * @throws Exception the exception
	 */
	public void endOfHeaderLine() throws Exception {
		// Duplicates are found before the flag flips. Subclasses that override this call super
		// first, so labelList is complete when they build their index maps.
		detectDuplicateLabels();
		isLabelLine = false;
	}
	
	
	/**
	 * During parsing of a table body cell, this method is called with the content of the cell
	 * along with enough metadata to provide systematic access.
	 *
	 * @param meta the metadata describing the context of the iven cell
	 * @param cellData the content of the cell
	 * @param bo the bucket hosting this incoming data. 
	 * @return the flow control state
	 * @throws Exception the exception
	 */
	public abstract boolean bodyCell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception;
	

	/**
	 * If a table header describes duplicate column headers, this method provides a readonly view 
	 * of the fields (keys) and the column in which the duplicate appears (values)
	 *
	 * @return the readonly (immutable) map of duplicate header columns
	 */
	public Map<String, Integer> getDuplicateLabels() {
		return Collections.unmodifiableMap(duplicateLabels);
	}

	/**
	 * Accumulates the incoming label fields while the table header parsing is taking place.
	 *
	 * @param meta the metadata describing the cell
	 * @param cellData the content of the incoming cell
	 * @param bo the bucket hosting the incoming data
	 * @throws Exception the exception
	 */
	public void headerCell(TableCellMetadata meta, final CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		labelList.add(cellData.toString());

		if (meta.isEndOfLine()) {
			endOfHeaderLine();
		}
	}

	/**
	 * Detect duplicate labels if present in the first line of this table. Automatically
	 * arranges to emmit a warning describing the field and column number in which it appears.
	 */
	public void detectDuplicateLabels() {
		Set<String> labelSet = new HashSet<String>();

		for (int i = 0; i < labelList.size(); i++) {
			String label = labelList.get(i);

			if (labelSet.contains(label)) {
				// Only the first occurrence of a label stays in labelSet. Later ones are stored
				// with their zero-based column index, so a label seen three times keeps the last
				// index: labels a,b,a,a give {a=3}.
				duplicateLabels.put(label, i);
				Formatter formatter = new Formatter();
				formatter.format(
						"Found duplicate header label at line %d: \"%s\". Data in this column will be ignored during the parse.",
						i, label);
				logger.warn(formatter.toString());
			} else {
				labelSet.add(label);
			}
		}
	}
	
}
