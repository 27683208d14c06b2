package uk.ac.ox.well.t2d.async.transpose;

import static org.junit.Assert.assertEquals;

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

import uk.ac.ox.well.t2d.async.gzip.GzipMetadata;
import uk.ac.ox.well.t2d.async.gzip.GzipMetadataComposer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class TranspositionBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transposesTableIntoGzipOutput() throws Exception {
        assertEquals("a\t1\nb\t2\nc\t3\n", transpose(new HashMap<>()));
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
        assertEquals("a\t1\nb\t2\nc\t3\n", transpose(props));
    }

    private String transpose(Map<String, Object> props) throws Exception {
        Path in = tmp.getRoot().toPath().resolve("t.tsv");
        Files.write(in, "a\tb\tc\n1\t2\t3\n".getBytes(StandardCharsets.UTF_8));
        Path out = tmp.getRoot().toPath().resolve("t.out.gz");
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", out.toString());
        ExecutionRig rig = new ExecutionRig(new TranspositionBlock());
        rig.initialize(props);
        rig.execute();
        try (InputStream is = new GZIPInputStream(Files.newInputStream(out))) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
