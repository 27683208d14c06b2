/*
 * Checks that the CSV parsing logic starts at the buffer's current position rather than at index
 * 0.
 */
package uk.ac.ox.well.t2d.async.parser;

import static org.junit.Assert.assertEquals;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class CharBufferStateTest {
    @Test
    public void scansFromTheBufferPosition() throws Exception {
        final List<String> cells = new ArrayList<>();
        CsvParsingLogic logic = new CsvParsingLogic();
        logic.setHandler(new TableCellHandlerBase<Object>() {
            @Override
            public boolean cell(TableCellMetadata meta, CharArraySequence cs, Bucket<Object> bo) {
                cells.add(cs.toString());
                return false;
            }
        });
        CharBuffer cb = CharBuffer.wrap("x\ty\na\tb\nc\td\n".toCharArray());
        // Position 4 is just past "x\ty\n", so the first row must not reach the handler.
        cb.position(4);

        logic.process(cb, new BucketBase<Object>(), true);

        // Tab splits the cells here as well.
        assertEquals(Arrays.asList("a", "b", "c", "d"), cells);
    }
}
