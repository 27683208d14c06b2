/*
 * Builds a 2500-line text file and passes it through a reader, a character loader and the gzip
 * index block. It then checks the gzip output and its index of chunk offsets. Finally it checks
 * that the index loader reads that index back and answers lookups by line number.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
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

import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class GzipIdxBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesBlockGzipAndIndexThatLoadsBack() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Every tenth line holds "x" instead of "abc", so lines differ in length and chunk offsets
        // are not a plain multiple of the line count.
        for (int i = 1; i <= 2500; i++) {
            sb.append("row").append(i).append('\t').append(i % 10 == 0 ? "x" : "abc").append('\n');
        }
        String text = sb.toString();
        Path root = tmp.getRoot().toPath();
        Files.write(root.resolve("in.txt"), text.getBytes(StandardCharsets.UTF_8));

        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_PATH", root.resolve("in.txt").toString());
        props.put("IOProperties.OUT_STEM", root.resolve("out").toString());
        props.put("execution.buffer_capacity", "1000");
        SeriesBlock sb1 = new SeriesBlock();
        sb1.addProcessor(new MetadataReader().setPropertyKey("IOProperties.IN_PATH"));
        sb1.addProcessor(new FileLdrBlock.Character());
        sb1.addProcessor(new GzipIdxBlock());
        ExecutionRig rig = new ExecutionRig(sb1);
        rig.initialize(props);
        rig.execute();

        byte[] gz = Files.readAllBytes(root.resolve("out.gz"));
        // The whole output decompresses to the input, because GZIPInputStream reads consecutive
        // gzip members as one stream.
        assertEquals(text, gunzip(gz, 0, gz.length));
        // chunks of 1000 lines; byte offsets 10693 and 22493 are the lengths of the first 1000 and 2000 lines
        String[] idx = gunzip(Files.readAllBytes(root.resolve("out.gzidx")), 0, -1).split("\n");
        // The index has a row for the start of each of the three chunks plus a closing row. Each
        // row gives the first line number, the plain byte offset and the packed byte offset.
        assertEquals(4, idx.length);
        long[] keys = new long[4], plain = new long[4], packed = new long[4];
        for (int i = 0; i < 4; i++) {
            String[] f = idx[i].split("\t");
            keys[i] = Long.parseLong(f[0]);
            plain[i] = Long.parseLong(f[1]);
            packed[i] = Long.parseLong(f[2]);
        }
        assertEquals("[1, 1001, 2001, 2500]", Arrays.toString(keys));
        // The text is ASCII, so its char length equals its byte length.
        assertEquals("[0, 10693, 22493, " + text.length() + "]", Arrays.toString(plain));
        assertEquals(gz.length, packed[3]);
        // Each packed range decompresses on its own to the matching text slice, so each chunk is a
        // separate gzip member.
        for (int i = 0; i < 3; i++) {
            assertEquals(text.substring((int) plain[i], (int) plain[i + 1]), gunzip(gz, (int) packed[i], (int) packed[i + 1]));
        }

        Map<String, Object> props2 = new HashMap<>();
        props2.put("IOProperties.IN_PATH", root.resolve("out.gzidx").toString());
        ExecutionRig rig2 = new ExecutionRig(new GzipIndexLdrBlck());
        rig2.initialize(props2);
        GzipIndex gi = (GzipIndex) rig2.execute().get(GzipIndexLdrBlck.GZIP_INDEX_KEY);
        assertEquals(4, gi.size());
        GzipIndex.LookupResult lr = gi.lookup(1500);
        assertEquals(2, lr.getChunkNumber());
        assertEquals(1001, lr.getKeyValue());
        assertEquals(packed[1], lr.getFromByte());
        assertEquals(packed[2], lr.getToByte());
        // The last line maps to the end of the file.
        assertEquals(packed[3], gi.lookup(2500).getToByte());
    }

    private static String gunzip(byte[] b, int from, int to) throws Exception {
        // A negative end means reading to the end of the array.
        try (InputStream is = new GZIPInputStream(new ByteArrayInputStream(b, from, (to < 0 ? b.length : to) - from))) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
