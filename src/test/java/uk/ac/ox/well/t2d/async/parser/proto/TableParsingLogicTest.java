/*
 * Checks the table parsing logic with tab as the separator. It tests that the last cell of each
 * row is flagged as end of line, and that scanning starts at the buffer's position.
 */
package uk.ac.ox.well.t2d.async.parser.proto;

import static org.junit.Assert.assertEquals;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class TableParsingLogicTest {
    /**
     * JUnit makes a new instance for each test method, so each test starts with an empty list.
     */
    final List<String> cells = new ArrayList<>();

    @Test
    public void marksLastCellOfEachRowAsEndOfLine() throws Exception {
        newLogic().scan(CharBuffer.wrap("a\tb\nc\td\n".toCharArray()), new BucketBase<Object>(), true);

        assertEquals(Arrays.asList("a", "b$", "c", "d$"), cells);
    }

    @Test
    public void scansFromTheBufferPosition() throws Exception {
        CharBuffer cb = CharBuffer.wrap("x\ty\na\tb\n".toCharArray());
        // Position 4 skips the "x\ty\n" row.
        cb.position(4);

        newLogic().scan(cb, new BucketBase<Object>(), true);

        assertEquals(Arrays.asList("a", "b$"), cells);
    }

    /**
     * The subclass supplies the separator character. The handler records each cell, appending "$"
     * when the cell ends its row.
     */
    private TableParsingLogic<Object> newLogic() {
        TableParsingLogic<Object> logic = new TableParsingLogic<Object>() {
            @Override
            protected boolean isSeparatorChar(char c) {
                return '\t' == c;
            }
        };
        logic.setHandler(new TableCellHandlerBase<Object>() {
            @Override
            public boolean cell(TableCellMetadata meta, CharArraySequence cs, Bucket<Object> bo) {
                cells.add(cs + (meta.isEndOfLine() ? "$" : ""));
                return false;
            }
        });
        return logic;
    }
}
