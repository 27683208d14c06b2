/*
 * Runs transposition as a state machine that moves from READING to WRITING and then back to
 * READING, repeating until FINISHED. While reading, cell records the widest row seen and passes on
 * only the columns at or beyond columnOffset, re-indexed from zero, to the Striper. endTable
 * advances columnOffset by the number of columns the Striper held and switches to WRITING. The
 * InnerIterator wraps the Striper's iterator, and after its last write it either finishes or
 * starts the next read pass.
 */
package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

public class TranspositorLogic implements SimpleCellHandler {
    public static final Logger logger = LoggerFactory.getLogger(TranspositorLogic.class);

    public enum Mode {
        READING,
        WRITING,
        FINISHED
    }

    protected Striper striper;
    protected Mode currentMode;
    /**
     * columnCount is the largest colIdx + 1 seen over all passes; columnOffset is the first column
     * not yet transposed.
     */
    protected int columnCount;
    protected int columnOffset;
    protected WriteIterator writeIterator;

    public TranspositorLogic() {
        striper = new Striper();
        currentMode = null;
        columnCount = 0;
        columnOffset = 0;

        writeIterator = null;
    }

    public Striper getStriper() {
        return striper;
    }

    /**
     * Leaves the mode READING, so getMode is no longer null after this call.
     */
    public void initialize() {
        reset();
    }

    public void reset() {
        striper.reset();
        columnCount = 0;
        columnOffset = 0;

        currentMode = Mode.READING;
    }

    /**
     * Unlike reset, keeps columnCount and columnOffset so the next pass resumes where the last one
     * stopped.
     */
    public void setupNewPass() {
        striper.reset();
        currentMode = Mode.READING;
    }

    public Mode getMode() {
        return currentMode;
    }

    public boolean isReading() {
        return Mode.READING.equals(getMode());
    }

    public boolean isWriting() {
        return Mode.WRITING.equals(getMode());
    }

    public boolean isFinished() {
        return Mode.FINISHED.equals(getMode());
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getColumnOffset() {
        return columnOffset;
    }

    @Override
    public final void cell(int rowIdx, int colIdx, CharArraySequence cas) {
        if (columnCount < colIdx + 1) {
            columnCount = colIdx + 1;
        }

        // With columnOffset 1000, column 1005 reaches the Striper as column 5, and column 999 is
        // skipped.
        int nColIdx = colIdx - columnOffset;
        if (0 <= nColIdx) {
            striper.cell(rowIdx, nColIdx, cas);
        }
    }

    public void endTable() {
        // The offset moves past exactly the columns the Striper held on this pass.
        columnOffset += striper.getColumnCount();

        currentMode = Mode.WRITING;
        writeIterator = new InnerIterator(striper.iterator());
        // If the Striper has nothing to write, the logic finishes at once.
        if (false == writeIterator.hasNext()) {
            currentMode = Mode.FINISHED;
        }
    }

    public WriteIterator iterator() {
        return writeIterator;
    }

    public class InnerIterator implements WriteIterator {
        WriteIterator it;

        public InnerIterator(WriteIterator wi) {
            it = wi;
        }

        @Override
        public boolean hasNext() {
            return it.hasNext();
        }

        @Override
        public void writeNext(CharBuffer cb) {
            it.writeNext(cb);
            // After the last entry, the logic is FINISHED if the offset has reached the widest
            // row; otherwise it returns to READING with an empty Striper.
            if (false == it.hasNext()) {
                writeIterator = null;
                if (columnOffset >= columnCount) {
                    currentMode = Mode.FINISHED;
                }
                else {
                    currentMode = Mode.READING;
                    striper.reset();
                }
            }
        }
    }
}
