/*
 * Runs the transposition block end to end on small tab-separated tables in a temporary folder. The
 * cases are plain and gzip output, gzip header metadata, an empty table, and a stripe too small
 * for its cells. The transpose helper writes the input, adds the in and out paths to the given
 * properties, and returns the contract so tests can check its failures.
 */
package uk.ac.ox.well.t2d.async.transpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.gzip.GzipMetadata;
import uk.ac.ox.well.t2d.async.gzip.GzipMetadataComposer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class TranspositionBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transposesTableIntoGzipOutput() throws Exception {
        transpose("a\tb\tc\n1\t2\t3\n", "t.out.gz", new HashMap<>());
        // The 2 by 3 table comes back as 3 rows of 2, with each output row being one input column.
        assertEquals("a\t1\nb\t2\nc\t3\n", gunzip("t.out.gz"));
    }

    /** an empty name is still zero terminated; the extra field's lengths are two bytes wide */
    @Test
    public void gzipHeaderWithEmptyNameAndExtraFieldIsReadable() throws Exception {
        GzipMetadata.Subfield sf = new GzipMetadata.Subfield();
        sf.setId(new byte[] { 'T', 'D' });
        sf.setData(new byte[] { 1 });
        Map<String, Object> props = new HashMap<>();
        props.put(GzipMetadataComposer.GZIP_NAME_PROPERTY, "");
        props.put(GzipMetadataComposer.GZIP_SUBFIELDS_PROPERTY, Arrays.asList(sf));
        transpose("a\tb\tc\n1\t2\t3\n", "t.out.gz", props);
        // GZIPInputStream parses past the header's name and extra fields, so a correct result
        // shows that they were laid out in a readable way.
        assertEquals("a\t1\nb\t2\nc\t3\n", gunzip("t.out.gz"));
    }

    /**
     * The timeout turns a hang on empty input into a test failure instead of a blocked build.
     */
    @Test(timeout = 20000)
    public void finishesOnEmptyTable() throws Exception {
        assertTrue(transpose("", "out.tsv", new HashMap<>()).getFailures().isEmpty());
        // The output file is still created, with zero bytes.
        assertEquals(0, Files.size(tmp.getRoot().toPath().resolve("out.tsv")));
    }

    @Test
    public void stopsWhenCellAndSeparatorOverflowBlock() throws Exception {
        // 2 columns in 10-character buffers: 5 characters a block, too few for "\tccccc" on the second row
        Map<String, Object> props = new HashMap<>();
        props.put("Transpositor.MinColPerPass", "2");
        props.put("Transpositor.MaxColPerPass", "2");
        props.put("Transpositor.BufferMax", "120");
        PrimaryContract pc = transpose("a\tb\nccccc\td\n", "out.tsv", props);
        // The overflow is recorded on the contract rather than thrown from execute; if none
        // matches, the failure list becomes the assertion message.
        assertTrue(pc.getFailures().toString(), pc.getFailures().stream().anyMatch(t -> t instanceof StripeOverflowException));
    }

    private PrimaryContract transpose(String table, String out, Map<String, Object> props) throws Exception {
        Path in = tmp.getRoot().toPath().resolve("in.tsv");
        Files.write(in, table.getBytes(StandardCharsets.UTF_8));
        // These entries go into the caller's map, so each call needs its own map.
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", tmp.getRoot().toPath().resolve(out).toString());
        ExecutionRig rig = new ExecutionRig(new TranspositionBlock());
        rig.initialize(props);
        return rig.execute();
    }

    private String gunzip(String out) throws Exception {
        try (InputStream is = new GZIPInputStream(Files.newInputStream(tmp.getRoot().toPath().resolve(out)))) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
