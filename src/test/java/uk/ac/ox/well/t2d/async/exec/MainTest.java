/*
 * Runs Main.main end to end on a properties file written into a temporary folder. Two tests
 * transpose a tab-separated table and compare the output file with the expected transpose. The
 * third checks the exact errors for a properties file with no task_id and for a path that does not
 * exist. write turns each argument into one line of a new temporary file.
 */
package uk.ac.ox.well.t2d.async.exec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transposesInSeveralPasses() throws Exception {
        // 9 columns, 2 stripes of 2 columns per pass: passes over columns 0-3, 4-7 and 8
        StringBuilder in = new StringBuilder();
        StringBuilder expected = new StringBuilder();
        // Builds 3 rows of 9 tab-separated cells named r<row>c<col>; the expected output has 9
        // lines of 3 cells, with line c holding r0c<c>, r1c<c> and r2c<c>.
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 9; c++) {
                in.append(0 == c ? "" : "\t").append('r').append(r).append('c').append(c);
            }
            in.append('\n');
        }
        for (int c = 0; c < 9; c++) {
            expected.append("r0c").append(c).append("\tr1c").append(c).append("\tr2c").append(c).append('\n');
        }
        Path inPath = tmp.getRoot().toPath().resolve("t.tsv");
        Files.write(inPath, in.toString().getBytes(StandardCharsets.UTF_8));
        Path outPath = tmp.getRoot().toPath().resolve("t.out.tsv");
        // The task id is written here as "transpose" and as "Transpose" in the next test, and both
        // runs are expected to produce the transposed table.
        File props = write("task_id=transpose", "IOProperties.IN_PATH=" + inPath, "IOProperties.OUT_PATH=" + outPath,
                "Transpositor.MinColPerPass=2", "Transpositor.MaxColPerPass=4", "execution.buffer_capacity=16");

        // main takes the path of the properties file as its only argument.
        Main.main(new String[] { props.toString() });

        assertEquals(expected.toString(), new String(Files.readAllBytes(outPath), StandardCharsets.UTF_8));
    }

    @Test(timeout = 20000)
    public void transposesTableWithEmptyBlockInNextBuffer() throws Exception {
        // Column 1 overflows its 833-character block on the last row, leaving column 0 empty in the next buffer
        StringBuilder in = new StringBuilder();
        StringBuilder ids = new StringBuilder();
        StringBuilder vs = new StringBuilder();
        // new char[99] holds 99 NUL characters, so replacing them gives a run of 99 'v's. Each
        // input row is then "idN", a tab, the run and a newline: 104 bytes, or 936 bytes over the
        // 9 rows.
        String v = new String(new char[99]).replace('\0', 'v');
        for (int r = 0; r < 9; r++) {
            in.append("id").append(r).append('\t').append(v).append('\n');
            ids.append(0 == r ? "" : "\t").append("id").append(r);
            vs.append(0 == r ? "" : "\t").append(v);
        }
        Path inPath = tmp.getRoot().toPath().resolve("t.txt");
        Files.write(inPath, in.toString().getBytes(StandardCharsets.UTF_8));
        Path outPath = tmp.getRoot().toPath().resolve("o.txt");

        // No buffer capacity is set, so the run uses its default; the 20 second timeout makes a
        // run that never returns fail the test.
        Main.main(new String[] { write("task_id=Transpose", "IOProperties.IN_PATH=" + inPath,
                "IOProperties.OUT_PATH=" + outPath).toString() });

        // The two input columns become two output lines: all nine ids joined by tabs, then the
        // nine value runs.
        assertEquals(ids + "\n" + vs + "\n", new String(Files.readAllBytes(outPath), StandardCharsets.UTF_8));
    }

    @Test
    public void stopsWithoutTaskIdOrPropertiesFile() throws Exception {
        File props = write("IOProperties.IN_PATH=x");
        try {
            Main.main(new String[] { props.toString() });
            // fail is reached only if main returns normally instead of throwing.
            fail();
        } catch (RuntimeException re) {
            assertEquals("No TaskId property found in the Properties file.", re.getMessage());
        }
        String missing = tmp.getRoot().toPath().resolve("none.properties").toString();
        try {
            Main.main(new String[] { missing });
            fail();
        } catch (FileNotFoundException fnfe) {
            // startsWith is used so that text after the quoted path does not matter.
            assertTrue(fnfe.getMessage().startsWith("Could not find Properties file '" + missing + "'"));
        }
    }

    private File write(String... lines) throws Exception {
        File f = tmp.newFile();
        // Lines are encoded as ISO-8859-1, and Files.write ends each one with the platform line
        // separator.
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return f;
    }
}
