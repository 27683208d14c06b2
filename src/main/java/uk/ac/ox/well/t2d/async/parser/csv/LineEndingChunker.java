package uk.ac.ox.well.t2d.async.parser.csv;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.List;

// Usable for regular or quoted CSV files presuming the rows of data are defined by line endings alone (carriage return and / or line feeds).

public class LineEndingChunker
    implements SplitterChunker
{
    /**
     * Must stay above zero. At zero or below, the chunk check would close a chunk after every
     * character.
     */
    protected int linesPerChunk = 1000;

    protected int currentChunk = 0;

    protected int recordOffset = 0;
    protected int currentLine = 0;
    /**
     * Starts at one so that a non-empty stream counts its last line even without a line ending.
     * The trailing-LF case is taken back when atEnd is set.
     */
    protected long totalLineCount = 1;

    protected long totalCharCount = 0;

    /**
     * Kept across scan calls, so a CR at the end of one buffer is resolved by the first character
     * of the next.
     */
    protected char previousChar = CsvConstants.NUL;

    /**
     * Reused by every scan call, so callers must finish with the returned list before scanning
     * again.
     */
    protected List<ChunkSubsequence> subsequences = new ArrayList<ChunkSubsequence>();

    public LineEndingChunker() {
    }

    @Override
    public void initialize() {
        this.currentChunk = 0;

        this.currentLine = 0;
        this.recordOffset = 0;
        this.totalLineCount = 1;

        this.totalCharCount = 0;

        this.previousChar = CsvConstants.NUL;

        subsequences.clear();
    }

    public void setLinesPerChunk(int max) {
        if (0 >= max) {
            throw new IllegalArgumentException("Lines per chunk is 0 or less. Found: " + max);
        }

        this.linesPerChunk = max;
    }

    @Override
    public long getTotalRecordCount() {
        return totalLineCount;
    }

    @Override
    public long getTotalCharCount() {
        return totalCharCount;
    }

    @Override
    public List<ChunkSubsequence> scan(CharBuffer cbuf, boolean atEnd) {
        // array() throws for buffers that are not array-backed or are read-only. The buffer's
        // position is not advanced.
        char[] ca = cbuf.array();
        int pos = cbuf.position();
        int offset = cbuf.arrayOffset() + pos;
        return scan(ca, offset, cbuf.remaining(), atEnd);
    }

    public List<ChunkSubsequence> scan(String str, boolean atEnd) {
        return scan(str.toCharArray(), 0, str.length(), atEnd);
    }

    public List<ChunkSubsequence> scan(char[] ca, int off, int len, boolean atEnd) {
        subsequences.clear();

        int start = off;
        int end = off + len;
        int chunkStart = start;
        int endOfLine = start;


        for (int i = start; i < end; ++i) {
            // Count line endings.
            switch (ca[i]) {
                case '\n':

                    // An LF directly after CR lands here too, so CRLF is counted once and both
                    // characters stay in the earlier line.
                    endOfLine = i + 1;  // include this character in previous line.

                    ++currentLine;
                    ++totalLineCount;
                    break;

                case '\r':
                    // Don't include carriage return yet.  Let's see if there's a new line directly after.
                    if (CsvConstants.CR == previousChar) {

                        // A second CR ends the line of the first CR. The first CR stays in the
                        // earlier line and this one is held back.
                        endOfLine = i;  // exclude this character from previous line.

                        ++currentLine;
                        ++totalLineCount;
                    }
                    break;

                default:
                    if (CsvConstants.CR == previousChar) {

                        // If the pending CR came from an earlier buffer, i equals start and the
                        // chunk closed below can be zero-length, carrying only endOfChunk.
                        endOfLine = i;  // exclude this character from previous line.

                        ++currentLine;
                        ++totalLineCount;
                    }
                    break;
            }
            previousChar = ca[i];

            // If you are at the end of a chunk:
            if (linesPerChunk <= currentLine) {
                ChunkSubsequence cas = new ChunkSubsequence(currentChunk, recordOffset, true, ca, chunkStart, endOfLine - chunkStart);
                subsequences.add(cas);
                chunkStart = endOfLine;  // pick up from where we left off.

                ++currentChunk;
                recordOffset += currentLine;
                currentLine = 0;
            }
        }

        // At this point, we're either at the end of a chunk, or not done with the current chunk.
        totalCharCount += len;

        // We're not done with the current chunk yet --> add partial chunk to list.
        if (end > chunkStart) {
            // A partial chunk is marked endOfChunk only on the final buffer. Otherwise the next
            // scan continues it under the same chunk index.
            ChunkSubsequence cas = new ChunkSubsequence(currentChunk, recordOffset, atEnd, ca, chunkStart, end - chunkStart);
            subsequences.add(cas);
        }

        // The last line ends with a counted line ending AND we're at the end.
        // A trailing carriage return has not been counted yet, so the preemptive line stands for it.
        if (atEnd && 0 < totalCharCount && CsvConstants.LF == previousChar) {
            --totalLineCount;  // Take away the "preemptive" line.
        }
        // Nothing was read and we're at the end.
        if (atEnd && 0 >= totalCharCount) {
            // An empty stream ends with zero records.
            --totalLineCount;  // Take away line if file/stream is empty.
        }

        // Dummy subsequence to signify end of stream (specially if previous character is line ending).
        if (atEnd && 0 < totalCharCount && len <= 0) {
            ChunkSubsequence cas = new ChunkSubsequence(currentChunk, recordOffset, atEnd, ca, off, len);
            subsequences.add(cas);
        }

        return subsequences;
    }
}
// end of class LineEndingChunker
