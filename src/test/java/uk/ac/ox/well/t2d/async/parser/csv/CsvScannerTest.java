/*
 * Feeds characters one at a time to the CSV scanner and renders its events as text. This checks
 * that a quote at the start of the second line opens a quoted field.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CsvScannerTest {
    @Test
    public void quotesFieldAtStartOfLaterLine() {
        CsvScanner scanner = new CsvScanner(',', '"');
        StringBuilder sb = new StringBuilder();
        for (char c : "a,b\n\"c,d\",e\n".toCharArray()) {
            switch (scanner.handleCharacter(c)) {
                case Content: sb.append(c); break;
                case EndOfField: case qEndOfField: sb.append('|'); break;
                case EndOfLine: case qEndOfLine: sb.append('/'); break;
                default: break;
            }
        }
        // The quotes are not reported as content, while the comma between them is.
        assertEquals("a|b/c,d|e/", sb.toString());
    }
}
