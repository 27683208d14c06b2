/*
 * Bookkeeping for table parsing: counts lines and columns, cuts each cell out of the current
 * buffer between the chunk start and the current position, and passes it to the handler with
 * reusable metadata. A cell spanning buffers is kept as copied remainders and joined with the next
 * buffer's part when its end is found.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;

public abstract class TableParsingBase<PO>
	extends CharBufferState
{

	public static final char CR_CHAR = '\r';
	public static final char LF_CHAR = '\n';

	private long lineCount;
	private long cellCount;
	private long columnCount;

	/**
	 * Holds whether the last character examined was CR; setCrFlag runs after every character so an
	 * LF right after it is not counted as a second line end.
	 */
	private boolean crFlag;

	private List<char[]> remainders = new ArrayList<char[]>();

	/**
	 * This metadata object and charSequence are reused for every cell, so a handler must copy
	 * anything it keeps past the call.
	 */
	private TableCellMetadataImpl meta;

	private CharArraySequence charSequence = new CharArraySequence();

	private TableCellHandler<PO> handler = null;


	public TableParsingBase() {
		meta = new TableCellMetadataImpl();
		lineCount = 0;
		cellCount = 0;
		columnCount = 0;
		crFlag = false;
		handler = null;
	}

	public TableCellHandler<PO> getHandler() { return handler; }
	public void setHandler(TableCellHandler<PO> tch) { handler = tch; }

	@Override
	public void clear() {
		super.clear();
		lineCount = 0;
		cellCount = 0;
		columnCount = 0;
		crFlag = false;
		remainders.clear();
		meta.clear();
		charSequence.clear();
		// Requires a handler to have been set; otherwise this call fails with a
		// NullPointerException.
		handler.clear();
	}

	protected final boolean isCrFlag() {
		return crFlag;
	}

	protected final void setCrFlag() {
		crFlag = (CR_CHAR == currentChar());
	}

	/**
	 * lineCount holds completed lines, so the first line reports 1.
	 */
	protected final long lineNumber() {
		return lineCount + 1;
	}

	protected final long columnCount() { return columnCount; }

	protected final void newLine() {
		lineCount += 1;
		columnCount = 0;
	}

	/**
	 * Counting before the metadata is filled makes the first column 1; newLine resets the count to
	 * 0.
	 */
	protected final void newCell() {
		cellCount += 1;
		columnCount += 1;
	}

	//
	// Emit methods
	//

	/**
	 * Method returns true if the chunk marked is likely to complete the PO.
	 * @param bo
	 * @return boolean representing likelihood of completeness
	 */
	public final boolean markCell(Bucket<PO> bo)
		throws Exception
	{
		boolean isPayloadFull = handleCell(false, bo);
		return isPayloadFull;
	}

	/**
	 * Method returns true if the chunk marked is likely to complete the PO.
	 * @param bo
	 * @return boolean representing likelihood of completeness
	 */
	public final boolean markLine(Bucket<PO> bo)
		throws Exception
	{
		boolean isPayloadFull = handleCell(true, bo);
		// The line's last cell is handed over with the current line number and eol true before the
		// counter advances.
		newLine();
		return isPayloadFull;
	}

	/**
	 *
	 * @param eol
	 * @param bo
	 * @return boolean representing likelihood of completeness
	 */
	public final boolean handleCell(boolean eol, Bucket<PO> bo)
		throws Exception
	{
		newCell();
		// a cell split across buffers is joined from the stored remainders
		boolean isPayloadFull = false;
		// With remainders present, their text plus this buffer's characters up to position form
		// the cell, e.g. "ab" kept from one buffer and "c" in the next give "abc".
		if (isRemainder()) {
			String str = concatRemainder();
			charSequence.init(str.toString().toCharArray(), 0, str.length());
		} else {
			charSequence.init(charArray(), chunkStart(), position());
		}
		isPayloadFull = handleCellData(charSequence, eol, bo);
		setChunkStart();
		return isPayloadFull;
	}

	protected final boolean handleCellData(CharArraySequence cs, boolean eol, Bucket<PO> bo)
		throws Exception
	{
		// The cell's length is subtracted from the global position to get where its text begins,
		// e.g. a 3-character cell at global position 10 reports 7.
		meta.charNumber = globalPosition() - cs.length();
		meta.lineNumber = lineNumber();
		meta.columnNumber = columnCount();
		meta.eol = eol;
		return handler.cell(meta, cs, bo);
	}

	//
	// Remainder logic, held in array list
	//

	protected final boolean isRemainder() {
		return !remainders.isEmpty();
	}

	protected final void storeRemainder() {
		char[] ra = Arrays.copyOfRange(charArray(), chunkStart(), stop());
		remainders.add(ra);
	}

	protected final String concatRemainder() {
		StringBuilder sb = new StringBuilder();
		for (char[] chr : remainders) {
			sb.append(chr);
		}
		sb.append(charArray(), chunkStart(), (position() - chunkStart()));
		remainders.clear();
		return sb.toString();
	}

	//
	// Utility methods for creating & populating character arrays
	//

	public static char[] concat(char[] first, char[] second) {
		char[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static <T> T[] concatAll(T[] first, T[]... rest) {
		int totalLength = first.length;
		for (T[] array : rest) {
			totalLength += array.length;
		}
		// Arrays.copyOf keeps the component type of first, so the result array has first's runtime
		// type.
		T[] result = Arrays.copyOf(first, totalLength);
		int offset = first.length;
		for (T[] array : rest) {
			System.arraycopy(array, 0, result, offset, array.length);
			offset += array.length;
		}
		return result;
	}

	public static class TableCellMetadataImpl
		implements TableCellMetadata
	{
		long charNumber;
		long lineNumber;
		long columnNumber;
		boolean eol;

		public long getCharNumber() { return charNumber; }
		public long getLineNumber() { return lineNumber; }
		public long getColumnNumber() { return columnNumber; }
		public boolean isEndOfLine() { return eol; }

		public void clear() {
			charNumber = 0;
			lineNumber = 0;
			columnNumber = 0;
			eol = false;
		}

		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("CharNumber=").append(charNumber);
			sb.append(", LineNumber=").append(lineNumber);
			sb.append(", ColumnNumber=").append(columnNumber);
			sb.append(" Eol=").append(eol);
			return sb.toString();
		}
	}

}
