package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

/** For use by transposition.
 * 
 * Helper class for {@link Striper} which provides a CharBuffer optimised for storing
 * parsed character content in multiple columns. It does not support character removal
 * or choosing arbitrary offsets to write at, as this data structure is designed for
 * parsing CharInputStreams and then dumping all the buffer contents in one go in the
 * reverse order.
 * 
 * When initializing this object, the maximum size must be provided, together with the maximum
 * number of columns. The buffer is split up into equal sized blocks of contiguous character
 * space, and it is not possible to place a character within a given column unless there is
 * remaining space within that block.
 * 
 * As each character is added through calls to the cell() method, the space assigned to each block
 * increases. It is not possible to put any additional characters into a block once the block no
 * longer has available space.
 * 
 * WARNING: Users of this class must ensure that they only ever use the cell(int, int, CharArraySequence) method
 * for writing data. Failure to comply with this will cause different components of the inner
 * state to become desynchronized.
 */
public class MultiColumnBuffer {
	/** The maximum size of the buffers used during the parse */
	protected int bufferSize;
	/** The maximum number of columns this can accept in any given buffer */
	protected int columnMax;
	/** The block size for each cell */
	protected int blockSize;
	/** The buffer itself */
	protected char[] buf;
	/** array of buffer fill positions */
	protected int[] bufferPositions;
	/** the number of columns that have been added */
	protected int columnCount;
	/** character sequence to be added between column items */
	protected CharArraySequence cellSeparator;
	
	/** Creates a new {@link MultiColumnBuffer} of at most bufferSize characters,
	 * shared between up to columnMax columns.
	 */
	public MultiColumnBuffer(int bufferSize, int columnMax) {
		if(0 >= bufferSize) {
			throw new RuntimeException("Buffer Size must be positive. Found: " + bufferSize);
		}
		if(0 >= columnMax) {
			throw new RuntimeException("Column Count must be positive. Found: " + columnMax);
		}
		this.bufferSize = bufferSize;
		this.columnMax = columnMax;
		cellSeparator = new CharArraySequence("\t");
		columnCount = 0;
		// Each column gets a fixed block of bufferSize / columnMax chars, e.g. 1,000,000 / 1000 =
		// 1000. Any remainder at the end of buf is never used.
		blockSize = bufferSize / columnMax;
		if(blockSize <= 0) {
			throw new RuntimeException("Too many columns for the given buffer size. Found column count " +
					columnMax + " and buffer size " + bufferSize);
		}
		buf = new char[bufferSize];
		bufferPositions = new int[columnMax];
	}
	
	/** Update the string which will be used to delimit the columns. Default value is "\t".
	 * @return this object, spring-style
	 */
	public MultiColumnBuffer setCellSeparator(String sep) {
		cellSeparator = new CharArraySequence(sep);
		return this;
	}
	
	/** Revert the fill pointers to the beginning of the buffer. */
	public void clear() {
		// Only the fill positions are reset. Old characters stay in buf, but they lie beyond every
		// position, so they are never read.
		bufferPositions = new int[columnMax];
		columnCount = 0;
	}
	
	/** Return the number of columns initialized in this buffer. */
	public final int getColumnCount() {
		return columnCount;
	}
	
	/** Write a CharArraySequence to the buffer, at the given column index. If there is
	 * not enough room left, return false and write nothing.
	 * @param rowIdx the row that this character sequence was at in the original table
	 * @param colIdx the column that this character sequence was at in the original table
	 * @param cas the content to add.
	 * @return  true if successfully added, false if out of space for the given column.
	 */
	public final boolean cell(int rowIdx, int colIdx, CharArraySequence cas) {
		// The column count rises even when the write below is refused. It only falls again on
		// clear(). colIdx must be below columnMax, or the array access throws.
		if(columnCount < (colIdx + 1)) {
			columnCount = (colIdx + 1);
		}
		
		int pos = bufferPositions[colIdx];
		int rem = blockSize - pos;
		int len = cas.length();
		// The separator depends on rowIdx, not on whether the block is empty. A cell that opens a
		// fresh buffer still gets its leading separator, so the blocks of one column can be joined
		// across buffers.
		if(0 < rowIdx) {
			len += cellSeparator.length();
		}
		// Separator and content are written together or not at all. Example: blockSize 10,
		// position 7, a 2-char cell on row 1 needs 3 chars, fits exactly and leaves position 10.
		if(len > rem) {
			return false;
		} else {
			if(0 < rowIdx) {
				// Not the first row, so add cell separator
				putCharArraySequence(colIdx, cellSeparator);
			}
			putCharArraySequence(colIdx, cas);
		}
		return true;
	}
	
	protected final void putCharArraySequence(int colIdx, CharArraySequence cas) {
		int pos = bufferPositions[colIdx];
		// Column colIdx owns buf[colIdx * blockSize, (colIdx + 1) * blockSize). pos is relative to
		// the start of that block.
		int boff = ((colIdx * blockSize) + pos);
		System.arraycopy(cas.getArray(),cas.getStartIndex(), buf, boff, cas.length());
		bufferPositions[colIdx] = pos + cas.length();
	}
	
	/** Return the number of characters written in the given column.
	 * 
	 * Throws an exception if argument is out of range.
	 * 
	 * @param col the column to be written to
	 * @return the number of characters written in the given column.
	 */
	public int getBlockSize(int col) {
		return bufferPositions[col];
	}
	
	/** Write characters to a given CharBuffer from this one, starting at the
	 * given offset.
	 * 
	 * Will not call the flip
	 * nor compact methods of the CharBuffer. Returns the number of characters
	 * transferred. If return value is less than the remaining character count
	 * of the cb, call this method again with a new offset.
	 * 
	 * If return value is zero, that means that this object contains no data
	 * in the given column to be written from.
	 * 
	 * @param cb the CharBuffer to write to
	 * @param col the column to be written from
	 * @param off the offset within the column to start writing at
	 * @return the number of characters transferred. Zero means nothing was written.
	 */
	public int write(CharBuffer cb, int col, int off) {
		int pos = bufferPositions[col];
		// Copies min(cb.remaining(), pos - off) chars. The caller advances off by the returned
		// count and repeats until it returns 0.
		int avail = pos - off;
		int todo = cb.remaining();
		
		if(avail < todo) {
			todo = avail;
		}
		
		if(0 < todo) {
			int start = (col * blockSize) + off;
			cb.put(buf, start, todo);
		}
		
		return todo;
	}
	
	public void toStringBuilder(StringBuilder sb) {
		// One line per column, in column order.
		for(int i=0;i < getColumnCount(); i++) {
			toStringBuilder(sb, i);
			sb.append("\n");
		}
	}
	
	public void toStringBuilder(StringBuilder sb, int col) {
		int start = (col * blockSize);
		// append takes a length here, and pos is the fill length of the column, not an end index.
		int pos = bufferPositions[col];
		sb.append(buf, start, pos);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(sb);
		return sb.toString();
	}

	/** @return a copy of the buffer positions */
	public int[] getBufferPositions() {
		// A copy, so callers cannot move the fill positions.
		int[] result = new int[bufferPositions.length];
		System.arraycopy(bufferPositions, 0, result, 0, bufferPositions.length);
		return result;
	}
}
