/*
 * Checks that a striper with room for two columns per stripe renders two cells sharing the second
 * coordinate 0 as one tab-separated line.
 */
package uk.ac.ox.well.t2d.async.transpose;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

public class StriperTest {
    @Test
    public void rendersStripesWithFewColumns() {
        Striper striper = new Striper();
        striper.setColPerStripe(2);
        striper.setBuffSize(100);
        striper.initialize();
        striper.cell(0, 0, new CharArraySequence("a"));
        striper.cell(1, 0, new CharArraySequence("b"));

        assertEquals("a\tb\n", striper.toString());
    }
}
