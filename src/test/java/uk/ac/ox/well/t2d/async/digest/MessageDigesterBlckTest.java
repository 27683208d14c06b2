/*
 * Checks that the digest job writes the same lowercase MD5 hex string for a plain file and for a
 * gzip copy of the same bytes, and that it closes both inputs afterwards. It also checks that a
 * gzip file whose trailer checksum has been altered shows up as a GzipException in the contract's
 * failure list instead of being thrown. Both tests go through run, which sets up and executes a
 * fresh rig that writes a sibling ".md5" file.
 */
package uk.ac.ox.well.t2d.async.digest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.gzip.GzipException;

public class MessageDigesterBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void digestsPlainAndGzipContentAlike() throws Exception {
        StringBuilder sb = new StringBuilder();
        // The 5000 lines come to several tens of kilobytes, far more than the 1000 buffer capacity
        // set in run, so the digester has to read through many buffers.
        for (int i = 0; i < 5000; i++) {
            sb.append("line ").append(i).append('\t').append(i * 7).append('\n');
        }
        byte[] content = sb.toString().getBytes(StandardCharsets.UTF_8);
        // BigInteger with signum 1 reads the 16 digest bytes as unsigned and drops any leading
        // zero bytes; "%032x" pads the result back to 32 hex digits.
        String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(content)));

        Path plain = tmp.getRoot().toPath().resolve("in.txt");
        Files.write(plain, content);
        Path gz = tmp.getRoot().toPath().resolve("in2.txt.gz");
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(gz))) {
            os.write(content);
        }

        assertEquals(expected, digest(plain));
        assertEquals(expected, digest(gz));
        // the reader lets go of the files it read
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalFile().equals(plain.toFile()) || fd.getCanonicalFile().equals(gz.toFile()));
        }
    }

    @Test
    public void gzipWithWrongChecksumFails() throws Exception {
        Path gz = tmp.getRoot().toPath().resolve("in.txt.gz");
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(gz))) {
            os.write("a\tb\n".getBytes(StandardCharsets.UTF_8));
        }
        byte[] b = Files.readAllBytes(gz);
        // A gzip trailer is 8 bytes: a little-endian CRC32, then the length. length-8 is the low
        // byte of the CRC, so flipping bit 0 breaks the checksum but leaves the deflate data
        // readable.
        b[b.length - 8] ^= 1; // the trailer's CRC32
        Files.write(gz, b);
        assertTrue(run(gz).getFailures().stream().anyMatch(t -> t instanceof GzipException));
    }

    private PrimaryContract run(Path in) throws Exception {
        // The output name is the input name plus ".md5", for example in.txt.gz gives
        // in.txt.gz.md5.
        Path out = in.resolveSibling(in.getFileName() + ".md5");
        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_PATH", in.toString());
        props.put("IOProperties.OUT_PATH", out.toString());
        props.put("execution.buffer_capacity", "1000");
        MessageDigesterBlck.Rig rig = new MessageDigesterBlck.Rig();
        rig.initialize(props);
        return rig.execute();
    }

    private String digest(Path in) throws Exception {
        // Any failures in the returned contract are ignored here; the output file must hold
        // exactly the hex string, with no trailing newline.
        run(in);
        return new String(Files.readAllBytes(in.resolveSibling(in.getFileName() + ".md5")), StandardCharsets.UTF_8);
    }
}
