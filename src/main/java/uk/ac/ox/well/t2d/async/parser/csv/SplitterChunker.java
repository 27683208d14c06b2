/*
 * A stateful scanner that cuts character buffers into chunk subsequences and keeps running record
 * and character totals.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

import java.nio.CharBuffer;
import java.util.List;

public interface SplitterChunker {
    void initialize();

    List<ChunkSubsequence> scan(CharBuffer cbuf, boolean atEnd);

    long getTotalRecordCount();

    long getTotalCharCount();
}
