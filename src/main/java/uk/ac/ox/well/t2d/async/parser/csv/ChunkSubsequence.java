package uk.ac.ox.well.t2d.async.parser.csv;

/**
 * A window of offset and length into charArray for one chunk of records; the array is held by
 * reference, so later writes to it show through here.
 */
public class ChunkSubsequence {
    private int chunkIndex;
    private int recordOffset;
    private boolean endOfChunk;

    private char[] charArray;
    private int offset;
    private int length;

    public ChunkSubsequence(int chnkIdx, int recOfst, boolean endOfChnk, char[] ca, int off, int len) {
        this.chunkIndex = chnkIdx;
        this.recordOffset = recOfst;
        this.endOfChunk = endOfChnk;

        this.charArray = ca;
        this.offset = off;
        this.length = len;
    }

    public int getChunkIndex() {
        return chunkIndex;
    }

    /**
     * Sets the chunk index for this record
     * @param chunkIndex
     * @return ChunkSubsequence reference to this instance
     */
    public ChunkSubsequence setChunkIndex(int chunkIndex) {
        this.chunkIndex = chunkIndex;
        return this;
    }

    public char[] getCharArray() {
        return charArray;
    }

    /**
     *
     * @param charArray
     * @return ChunkSubsequence reference to this instance
     */
    public ChunkSubsequence setCharArray(char[] charArray) {
        this.charArray = charArray;
        return this;
    }

    /**
     * Returns a String representation of the sequence (allocates a new String).
     * @return String
     */
    public String getString() {
        // Throws IndexOutOfBoundsException if offset and length do not fit inside charArray.
        return new String(charArray, offset, length);
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getLength() {
        return this.length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        return getChunkIndex() + ":" + getString();
    }

    public boolean isEndOfChunk() {
        return endOfChunk;
    }

    public void setEndOfChunk(boolean endOfChunk) {
        this.endOfChunk = endOfChunk;
    }

    /**
     * Zero-based count of records before this chunk's first record, counted from the start of the
     * stream, not within this subsequence.
     */
    public int getRecordOffset() {
        return recordOffset;
    }

    /**
     * Sets the record offset. The is the index of first record in this Subsequence is numbered from the first record (not just this Subsequence's record).
     * @param recordOffset
     * @return ChunkSubsequence reference to this instance
     */
    public ChunkSubsequence setRecordOffset(int recordOffset) {
        this.recordOffset = recordOffset;
        return this;
    }
}
// end of class ChunkSubsequence
