/*
 * Splits whitespace-separated table text into one String array per line, holding only the cells of
 * selected 1-based columns. The handler fills the current line's array cell by cell and at the end
 * of the line adds it to the output Collection.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

/**
 * Parses each table line into a String array holding the cells of the selected columns
 * (by default the first two columns, others are ignored).
 */
public class StringArrayParser
	extends TableParser
{

	/**
	 * Keys are column numbers as TableCellMetadata reports them, starting at 1; values are slots
	 * in each line's array, and unlisted columns are dropped.
	 */
	protected Map<Long,Integer> columns;

	public StringArrayParser() {
		columns = new HashMap<Long,Integer>();
		columns.put(1L, 0);
		columns.put(2L, 1);
	}

	/**
	 * Argument order gives slot order, so setColumns(3, 1) puts column 3 in slot 0 and column 1 in
	 * slot 1.
	 */
	public StringArrayParser setColumns(long ... colNos) {
		columns.clear();
		if (0 == colNos.length) {
			throw new IllegalArgumentException();
		}
		int idx = 0;
		for (long l : colNos) {
			columns.put(new Long(l), idx);
			idx++;
		}
		return this;
	}

	@Override
	protected TableParsingLogic newLogic() {
		return new WhiteSpaceParsingLogic();
	}

	@Override
	protected TableCellHandler newHandler() {
		return new Handler();
	}


	public class Handler 
		extends TableCellHandlerBase
	{
		protected String[] thisArray = null;

		@Override
		public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Object po) 
			throws Exception 
		{
			if (null == thisArray) {
				thisArray = new String[columns.size()];
			}
			// Boxing the long column number to Long is what lets it match the Long keys of
			// columns.
			Integer colIdx = columns.get(meta.getColumnNumber());
			if (null != colIdx) {
				thisArray[colIdx.intValue()] = cellData.toString();
			}
			if (meta.isEndOfLine()) {
				handleEndOfLine(po);
			}
			// Returning false tells the parsing logic the payload is never full, so scanning runs
			// through the whole buffer.
			return false;
		}

		protected void handleEndOfLine(Object po) {
			Collection col = (Collection) po;
			col.add(thisArray);
			thisArray = null;
		}

		public void clear() {
			thisArray = null;
		}

	}

	/**
	 * Default line reader that loads into a List of String arrays.
	 */
	public static class MdataListLdrBlock
		extends MdataLdrBlock
	{
		public MdataListLdrBlock() {
			StringArrayParser sap = new StringArrayParser();
			sap.setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
			setParser(sap);
		}

		StringArrayParser getParser() {
			return (StringArrayParser) tableParsr;
		}
	}

	public static class CommaCsvStringArrayParser
		extends StringArrayParser
	{
		public CommaCsvStringArrayParser() {
			setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
		}

		@Override
		protected TableParsingLogic newLogic() {
			return new CsvParsingLogic().setCellSeparator(',');
		}
	}
}
