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
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;

/**
 * A TableParser TableCellHandler implementation that allows incoming tables
 * to be fed into an implementation of MapHandler.
 * <p>
 * The cell() callback is put to work assembling each line of the table
 * into a Map&lt;String,String&gt; where the first line is the header and all
 * subsequent lines contain the cell values that the header describes.
 * <p>
 * The resulting data structure is supplied to the given MapHandler
 * as a pair &lt;lineNumber,Map&lt;String,String&gt;&gt;
 * <p>
 * Note that this implementation of TableCellHandler expects a header
 * row followed by one or more data rows. Each row supplied to the MapHandler
 * has a record number where headerline is record 0 and first dataline is record 1.
 * 
 * 
 * @param <PO>
 *            the payload type that the Bucket hosts
 */
public class HeaderTableHandler <PO> implements TableCellHandler<PO> {
	public static final Logger logger = LoggerFactory.getLogger(HeaderTableHandler.class);
	
	TableParser.TableParsingContext<PO> context;
	boolean isLabelLine;
	List<String> labelList = new ArrayList<String>();
	Map<String,Integer> duplicateLabels = new LinkedHashMap<String,Integer>();
	MapHandler<PO> handler;
	/**
	 * Map for the body line being assembled. It is null until the first body line starts and is
	 * replaced by a new map on every line, so a MapHandler may keep the map it receives.
	 */
	Map<String,String> lineData;
	


	/**
	 * Instantiates a new header table handler.
	 *
	 * @param mh the mh
	 */
	public HeaderTableHandler(MapHandler<PO> mh) {
		this.isLabelLine = true;
		this.handler = mh;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#cell(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.parser.CharArraySequence, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		// A line made of one empty cell counts as blank and is skipped entirely, with no startLine
		// and no record.
		if (1 == meta.getColumnNumber() && meta.isEndOfLine() && 0 == cellData.length()) {
			return false;
		}
		
		// startLine must run before captureCell so the map exists for this line. On the header
		// line it does nothing.
		if (1 == meta.getColumnNumber()) {
			startLine();
		}

		this.captureCell(meta, cellData);
		
		if (meta.isEndOfLine()) {			
			return endLine(meta, cellData, bo);
		}
		else
			return false;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#clear()
	 */
	@Override
	public void clear() {
		isLabelLine = true;
		labelList.clear();
		duplicateLabels.clear();
		// Clearing here also resets the bound MapHandler, so one clear prepares both for the next
		// table.
		handler.clear();
		lineData = null;
	}


	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#getTableParsingContext()
	 */
	@Override
	public TableParser.TableParsingContext<PO> getTableParsingContext() {
		return this.context;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#setTableParsingContext(uk.ac.ox.well.t2d.async.parser.TableParser.TableParsingContext)
	 */
	@Override
	public void setTableParsingContext(TableParser.TableParsingContext<PO> tpc) {
		this.context = tpc;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#flush(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean flush(Bucket<PO> bo) {
		return this.handler.flush(bo);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#startTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startTable(Bucket<PO> bo) throws Exception {
		return this.handler.startTable(bo);
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#endTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean endTable(Bucket<PO> bo) throws Exception {
		return this.handler.endTable(bo);
	}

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
	 * start a new line. If the previous line was a header line, this marks the
	 * end of the header and creates a new datarow in which to capture the parsed cell content.
	 */
	public void startLine () {
		// No map is made for the header line. The first body line creates the first map.
		if (false == isLabelLine) {
			lineData = new LinkedHashMap<String,String>();
		}
	}
	
	/**
	 * Accumulates the incoming label fields. Special tests for invalid or duplicate
	 * headers are triggered by calling the endLine method at the end of the label line.
	 * <p> 
	 * The metadata of each cell contains enough context and structure that the cell
	 * index into the line can be retrieved via getColumnNumber(). This index value
	 * can then be used to index into the accumulated list of label fields.
	 * <p>
	 * There should be at most labelList.size() line fields on the content line. Less is
	 * not a problem because successful parse of the header means that a Map&lt;String,String&gt;
	 * instance is present and any field not present will not be in the Map. It is acceptable
	 * to pass a Map without a respective key/value pair for those fields that omitted from
	 * the non-header line definition.
	 *
	 * @param meta the metadata
	 * @param cellData the cell data
	 */
	public void captureCell (TableCellMetadata meta, CharArraySequence cellData) {
		String value = cellData.toString();
		
		if (isLabelLine) {
			labelList.add(value);
		}
		else {
			// Column numbers start at 1, so column labelList.size() is the last one allowed.
			// Missing trailing cells leave their keys absent from the map.
			if (meta.getColumnNumber() > labelList.size()) {
				throw new RuntimeException(
						"Too many cells on line "
						+ meta.getLineNumber() + ". Expecting " + labelList.size() + " cells, but found " + meta.getColumnNumber()
								+ ". Could there be too many cell delimiters on this line?");
			}
			
			// Convert the 1-based column number to an index into labelList: column 3 reads the
			// label at index 2.
			String label = labelList.get((int)meta.getColumnNumber()-1);
			
			// With duplicate labels the first column's value wins, and the later column's value is
			// dropped.
			if (false == lineData.containsKey(label))
				lineData.put(label, value);
		}
	}
	
	/**
	 * At the termination of a line, this function selects the the header line mechanics
	 * or the process the row into the map handler.
	 *
	 * @param meta the metadata
	 * @param cellData the cell data
	 * @param bo the bo
	 * @return true, if successful
	 * @throws Exception the exception
	 */
	public boolean endLine(final TableCellMetadata meta, final CharArraySequence cellData, Bucket<PO> bo) throws Exception {
		// The header line produces no record. Flipping the flag here makes the next line's first
		// cell create a map in startLine.
		if (isLabelLine) {
			detectDuplicateLabels();
			isLabelLine = false;
			return false;
		}
		else {
			return handler.handleRecord(meta.getLineNumber(), lineData, bo);
		}
	}

	

	/**
	 * Detect duplicate labels if present in the first line of this table. Automatically
	 * arranges to emit a warning describing the field and column number in which it appears.
	 */
	public void detectDuplicateLabels() {
		Set<String> labelSet = new HashSet<String>();

		for (int i = 0; i < labelList.size(); i++) {
			String label = labelList.get(i);

			if (labelSet.contains(label)) {
				// The stored value is the zero-based column index of the latest repeat: labels
				// a,b,a,a give {a=3}.
				duplicateLabels.put(label, i);
				Formatter formatter = new Formatter();
				formatter.format(
						"Found duplicate header label at line %d: \"%s\". Data in this column will be ignored during the parse",
						i, label);
				logger.warn(formatter.toString());
			} else {
				labelSet.add(label);
			}
		}
	}
	
}
