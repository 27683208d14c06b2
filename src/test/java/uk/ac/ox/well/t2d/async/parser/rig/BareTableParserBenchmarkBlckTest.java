/*
 * Writes a table of 3000 rows with one to seven cells each and checks that the benchmark block
 * writes the total cell count to its output file.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BareTableParserBenchmarkBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesCellCountOfTable() throws Exception {
        StringBuilder sb = new StringBuilder();
        long cells = 0;
        for (int i = 0; i < 3000; i++) {
            int n = 1 + i % 7;
            for (int j = 0; j < n; j++) {
                // Cells after the first are separated by tab and space in turn, so both must count
                // as separators.
                sb.append(j == 0 ? "" : (j % 2 == 0 ? " " : "\t")).append("c").append(j);
            }
            // Rows cycle through 1 to 7 cells. 3000 rows are 428 full cycles of 28 cells plus rows
            // of 1, 2, 3 and 4 cells, giving 11994.
            cells += n;
            // The last row has no newline, so a final unterminated row must still be counted.
            if (i < 2999) {
                sb.append('\n');
            }
        }
        Path in = tmp.getRoot().toPath().resolve("t.txt");
        Files.write(in, sb.toString().getBytes(StandardCharsets.UTF_8));
        Path out = tmp.getRoot().toPath().resolve("count.txt");
        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", out.toString());
        props.put("execution.buffer_capacity", "1000");
        BareTableParserBenchmarkBlck.Rig rig = new BareTableParserBenchmarkBlck.Rig();
        rig.initialize(props);
        rig.execute();
        assertEquals(cells + "\n", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
    }
}
