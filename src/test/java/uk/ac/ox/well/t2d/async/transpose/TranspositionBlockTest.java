package uk.ac.ox.well.t2d.async.transpose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class TranspositionBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transposesTableIntoGzipOutput() throws Exception {
        Path in = tmp.getRoot().toPath().resolve("t.tsv");
        Files.write(in, "a\tb\tc\n1\t2\t3\n".getBytes(StandardCharsets.UTF_8));
        Path out = tmp.getRoot().toPath().resolve("t.out.gz");
        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", out.toString());
        ExecutionRig rig = new ExecutionRig(new TranspositionBlock());
        rig.initialize(props);
        rig.execute();
        try (InputStream is = new GZIPInputStream(Files.newInputStream(out))) {
            assertEquals("a\t1\nb\t2\nc\t3\n", new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test(timeout = 20000)
    public void finishesOnEmptyTable() throws Exception {
        assertTrue(transpose("").getFailures().isEmpty());
    }

    @Test
    public void stopsWhenCellAndSeparatorOverflowBlock() throws Exception {
        // 2 columns in 10-character buffers: 5 characters a block, too few for "\tccccc" on the second row
        PrimaryContract pc = transpose("a\tb\nccccc\td\n", "Transpositor.MinColPerPass", "2",
                "Transpositor.MaxColPerPass", "2", "Transpositor.BufferMax", "120");
        assertTrue(pc.getFailures().toString(), pc.getFailures().stream().anyMatch(t -> t instanceof StripeOverflowException));
    }

    private PrimaryContract transpose(String table, String... keyValues) throws Exception {
        Path in = tmp.getRoot().toPath().resolve("in.tsv");
        Files.write(in, table.getBytes(StandardCharsets.UTF_8));
        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", tmp.getRoot().toPath().resolve("out.tsv").toString());
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        ExecutionRig rig = new ExecutionRig(new TranspositionBlock());
        rig.initialize(props);
        return rig.execute();
    }
}
