package uk.ac.ox.well.t2d.async.parser.proto;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * TableParsingLogic is the table separation logic which
 * separates table input data into cells and notifies an
 * event handler when cells or the end of table are reached.
 *
 * @param <PO> the payload type
 */
public abstract class TableParsingLogic<PO> {

    /**
     * Carriage return character.
     */
    public final static char CR_CHAR = (char)13;

    /**
     * Line feed character.
     */
    public final static char LF_CHAR = (char)10;

    /**
     * The event handler which handles
     * discovery of table cells, end of table etc.
     */
    protected TableCellHandler<PO> handler = null;

    /**
     * The table cell metadata instance (mutable).
     */
    protected TableCellMetadataImpl meta;

    private int bufferCount;
    private long charCount;
    private long lineCount;
    private long cellCount;
    private long columnCount;

    /**
     * CR state flag is required for Windows CRLF line separator handling.
     */
    private boolean crStateFlag;

    /**
     * Creates the logic with a fresh metadata instance and cleared scan state.
     */
    public TableParsingLogic() {
        this.meta = new TableCellMetadataImpl();
        this.bufferCount = 0;
        this.charCount = 0;
        this.lineCount = 0;
        this.cellCount = 0;
        this.columnCount = 0;
        this.crStateFlag = false;
        this.remainders.clear();
    }

    /**
     * Sets the event handler which handles
     * discovery of table cells, end of table etc.
     * @param tch
     */
    public void setHandler(TableCellHandler<PO> tch){
        this.handler = tch;
    }

    /**
     * Returns the event handler which handles
     * discovery of table cells, end of table etc.
     * @return
     */
    public TableCellHandler<PO> getHandler(){
        return this.handler;
    }

    /**
     * Counts the number of lines,
     * separated by '\n' or '\r' (including '\r\n')
     * @return
     */
    public long getLineCount() {
        return lineCount;
    }

    /**
     * Counts the number of cells.
     * The notion of cells
     * depends on the implementation
     * @return
     */
    public long getCellCount() {
        return cellCount;
    }

    /**
     * Defines separation characters for implementation specific
     * cell separation. These generally do not include the newline
     * characters (as they cause the line number to be incremented)
     * @param c
     * @return true if the provided character is a cell separation character
     */
    protected abstract boolean isSeparatorChar(char c);

    /**
     * Clear any scan state and the handler state.
     */
    public void clear() {
        this.bufferCount = 0;
        this.charCount = 0;
        this.lineCount = 0;
        this.cellCount = 0;
        this.columnCount = 0;
        this.crStateFlag = false;
        this.remainders.clear();
        this.handler.clear();
    }

    /**
     * Accepts buffer content to see if a separator character is contained.
     *
     * @param buffer     buffer to be analyzed
     * @param bo         bucket object carrying the buffer
     * @param endOfInput end of input flag
     * @throws Exception
     */
    public final void scan(CharBuffer buffer, Bucket<PO> bo, boolean endOfInput) throws Exception {
        // startTable fires only for the first buffer of a table. clear() resets bufferCount, so
        // the next table gets its own startTable.
        if (0 == bufferCount) {
            handler.startTable(bo);
        }
        bufferCount++;
        char[] chars = buffer.array();
        int arrayOffset = buffer.arrayOffset();
        int size = buffer.remaining();
        int start = arrayOffset + buffer.position();
        int stop = start + buffer.remaining();
        // Makes globalOffset + i the position of array index i in the whole input. For example,
        // with charCount 100 and start 5 the offset is 95, so index 5 maps to position 100.
        long globalOffset = charCount - start;
        loop(globalOffset, chars, start, stop, endOfInput, bo);
        // Advanced only after the loop, so the loop sees the offset of this buffer's first
        // character.
        charCount += size;
        // Called after loop() has flushed any trailing cell, so the handler sees every cell before
        // endTable.
        if (endOfInput) {
            handler.endTable(bo);
        }
    }

    /**
     * Core loop scanning for cell separator characters.
     * @param globalOffset
     * @param chars
     * @param start
     * @param stop
     * @param endOfInput
     * @param bo
     * @throws Exception
     */
    public final void loop(long globalOffset, char[] chars, int start, int stop, boolean endOfInput, Bucket<PO> bo)
            throws Exception {
        int cellStart = start;
        // CR state carries over from the previous buffer, so a CR at the end of one buffer and an
        // LF at the start of the next still count as one line break.
        boolean cr = crStateFlag;
        boolean payloadFull = false;
        for (int i = start; i < stop; ++i) {
            if (LF_CHAR == chars[i]) {
                // An LF right after a CR is part of a CRLF pair and must not close a second, empty
                // line. cellStart is still advanced so the LF never lands in the next cell.
                if (!cr) {
                    payloadFull = markLine(globalOffset, chars, cellStart, i, bo);
                }
                cellStart = i + 1;
                cr = false;
                continue;
            } else if (CR_CHAR == chars[i]) {
                payloadFull = markLine(globalOffset, chars, cellStart, i, bo);
                cellStart = i + 1;
                cr = true;
                continue;
            } else if (isSeparatorChar(chars[i])) {
                markCell(globalOffset, chars, cellStart, i, bo);
                cellStart = i + 1;
                cr = false;
                continue;
            }
            // Any other character breaks a pending CRLF pair.
            cr = false;
        }
        endOfBuffer(globalOffset, chars, cellStart, stop, endOfInput, bo);
        // Saved only after endOfBuffer(), so the next scan() starts with the CR state of this
        // buffer's last character.
        crStateFlag = cr;
    }

    /**
     * Marks processing of a buffer load of character data.
     *
     * Manages any remainder characters - characters not yet
     * marked by the logic and that has to be carried over to
     * the next buffer read. This can happen with files where cells are larger than
     * the buffer size, or if file size is not divisible by the
     * buffer size so that the last buffer will be less than
     * buffer size.
     *
     * @param globalOffset
     * @param chars
     * @param cellStart current start of the cell that is being processed
     * @param stop      number of unprocessed characters (or end index)
     * @param bo        BucketObject
     * @return true if payload limit is reached
     */
    protected final boolean endOfBuffer(long globalOffset, char[] chars, int cellStart, int stop, boolean endOfInput, Bucket<PO> bo)
            throws Exception {
        // Characters after the last separator form an unfinished cell. At end of input they close
        // the final line, so input without a trailing newline still yields its last cell.
        // Otherwise they are copied out and joined with the next buffer.
        if (cellStart < stop) {
            if (endOfInput) {
                return markLine(globalOffset, chars, cellStart, stop, bo);
            }
            char[] remainder = Arrays.copyOfRange(chars, cellStart, stop);
            remainders.add(remainder);
            return false;
        }
        boolean payloadLimitReached = false;
        // The buffer ended exactly at a separator, but earlier buffers left carried-over
        // characters: at end of input these form the last line on their own. With no remainders,
        // nothing is marked here, so input ending in a separator or newline produces no trailing
        // empty cell.
        if (endOfInput && (!remainders.isEmpty())) {
            payloadLimitReached = markLine(globalOffset, chars, cellStart, stop, bo);
        }
        return payloadLimitReached;
    }

    /**
     * Helper for marking lines
     * @param globalOffset
     * @param chars
     * @param from
     * @param to
     * @param bo
     * @return
     * @throws Exception
     */
    public final boolean markLine(long globalOffset, char[] chars, int from, int to, Bucket<PO> bo) throws Exception {
        // eol is true only while the line's last cell is handed over. lineCount is incremented
        // afterwards, so that cell still reports its own line number.
        meta.eol = true;
        boolean rv = markCell(globalOffset, chars, from, to, bo);
        meta.eol = false;
        lineCount++;
        // The next line's first cell becomes column 1 once markCell() increments this.
        columnCount = 0;
        return rv;
    }

    /**
     * Helper for marking cells
     * @param globalOffset
     * @param chars
     * @param from
     * @param to
     * @param bo
     * @return
     * @throws Exception
     */
    public final boolean markCell(long globalOffset, char[] chars, int from, int to, Bucket<PO> bo) throws Exception {
        // Counters go up before handling, so column numbers start at 1.
        cellCount++;
        columnCount++;
        boolean rv;
        long position = globalOffset + from;
        if (!remainders.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (char[] remainder : remainders) {
                sb.append(remainder);
            }
            // Moves the position back to the cell's first character in the earlier buffer. For
            // example, a carried-over "ab" with from at global 100 gives position 98.
            position -= sb.length();
            sb.append(chars, from, to - from);
            String text = sb.toString();
            charSequence.init(
                    text.toString().toCharArray(), 0, text.length());
            rv = handleCellData(position, charSequence, bo);
            // Remainders are consumed once joined, so they never prefix a later cell.
            remainders.clear();
            charSequence.clear();
        } else {
            // This init takes an end index (to), not a length, matching the remainder branch
            // above.
            charSequence.init(chars, from, to);
            rv = handleCellData(position, charSequence, bo);
            // The sequence object is shared by every cell and cleared after the handler returns.
            // Handlers must copy any cell text they keep.
            charSequence.clear();
        }
        return rv;
    }

    /**
     * Hands off the cell data to the current cell handler.
     * Expects cell data to be annotated with metadata before passing through
     *
     * @param position    position within the character buffer
     * @param cs          location of cell data
     * @param bo          current bucket object
     * @return true if the payload limit was reached
     * @throws Exception
     */
    protected final boolean handleCellData(long position, CharArraySequence cs, Bucket<PO> bo)
            throws Exception {
        // cell cursor points at first character of current cell data.
        meta.charNumber = position + 1;
        // lineCount counts completed lines, so +1 gives the 1-based number of the current line.
        meta.lineNumber = lineCount + 1;
        meta.columnNumber = columnCount;
        return handler.cell(meta, cs, bo);
    }

    /**
     * Stateful structure for remainder carry over.
     */
    private List<char[]> remainders = new ArrayList<char[]>();

    /**
     * Structure for re-assembly of remainder with remaining chars marked
     * as cell.
     */
    CharArraySequence charSequence = new CharArraySequence();

    /**
     * Concatenates two char arrays.
     * @param first
     * @param second
     * @return
     */
    public static char[] concat(char []first, char[] second) {
        // For example, [a,b] and [c] give [a,b,c].
        char[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Concatenates arrays in argument order. Arrays.copyOf keeps the runtime component type of
     * first.
     */
    public static <T> T[] concatAll(T[] first, T[]... rest) {
        int totalLength = first.length;
        for (T[] array : rest) {
            totalLength += array.length;
        }
        T[] result = Arrays.copyOf(first, totalLength);
        int offset = first.length;
        for (T[] array : rest) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
    /**
     * A single instance is reused and overwritten for every cell. Its values are only valid during
     * a handler call.
     */
    public static class TableCellMetadataImpl implements TableCellMetadata {
        /**
         * Position of the first character of the cell.
         * (Starting at 1)
         */
        long charNumber;
        long lineNumber;
        long columnNumber;
        boolean eol;

        @Override
        public long getCharNumber() {
            return charNumber;
        }

        @Override
        public long getLineNumber() {
            return lineNumber;
        }

        @Override
        public long getColumnNumber() {
            return columnNumber;
        }

        @Override
        public boolean isEndOfLine() {
            return eol;
        }
    }
}
