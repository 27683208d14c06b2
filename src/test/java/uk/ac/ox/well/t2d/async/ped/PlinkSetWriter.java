package uk.ac.ox.well.t2d.async.ped;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Assert;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * Writes small PLINK sets (stem.bed/.bim/.fam) for the tests.  Calls are the PLINK 2-bit codes:
 * 0 hom A1, 1 missing, 2 het, 3 hom A2; SNP-major, samples packed low bits first.
 */
public class PlinkSetWriter {
    /**
     * BIM columns are chromosome, id, genetic distance, position, A1 and A2.
     */
    public static final String[] BIM1 = {
        "1\trs1\t0\t100\tA\tG", "1\trs2\t0\t200\tC\tT", "2\trs3\t0\t300\tG\tA", "2\trs4\t0\t400\tT\tC", "3\trs5\t0\t500\tA\tC" };
    public static final String[] FAM1 = {
        "F1 I1 0 0 1 2", "F2 I2 0 0 2 1", "F3 I3 0 0 1 -9", "F4 I4 0 0 2 2", "F5 I5 0 0 1 1" };
    // rs1 A minor; rs2 C minor; rs3 A minor; rs4 hom tie (C minor by name); rs5 monomorphic
    public static final int[][] CALLS1 = { {0, 2, 3, 1, 3}, {3, 3, 2, 3, 1}, {2, 2, 0, 0, 3}, {1, 1, 2, 0, 3}, {0, 0, 0, 0, 0} };

    // shares rs2, rs3, rs4 (by chr+pos) and I2, I3, I5 with set 1, in another sample order
    public static final String[] BIM2 = {
        "1\trs2\t0\t200\tC\tT", "2\trs3\t0\t300\tG\tA", "5\trs9\t0\t900\tA\tT", "2\trs4\t0\t400\tT\tC" };
    public static final String[] FAM2 = { "F5 I5 0 0 1 1", "F9 I9 0 0 1 1", "F2 I2 0 0 2 1", "F3 I3 0 0 1 -9" };
    public static final int[][] CALLS2 = { {1, 3, 3, 2}, {3, 0, 2, 0}, {0, 0, 0, 0}, {3, 2, 1, 2} };

    public static String write(File dir, String name, String[] bim, String[] fam, int[][] calls) throws IOException {
        File stem = new File(dir, name);
        Files.write(new File(dir, name + ".bim").toPath(), lines(bim).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(dir, name + ".fam").toPath(), lines(fam).getBytes(StandardCharsets.UTF_8));
        // Bytes per SNP row, four samples to a byte: 5 samples take 2 bytes, and the unused bits
        // stay 0.
        int span = (fam.length + 3) / 4;
        byte[] bed = new byte[3 + calls.length * span];
        // The PLINK .bed magic bytes, followed by 0x01 for SNP-major order.
        bed[0] = 0x6c;
        bed[1] = 0x1b;
        bed[2] = 0x01;
        for (int s = 0; s < calls.length; s++) {
            for (int i = 0; i < calls[s].length; i++) {
                // Sample i goes to byte i/4 at bits 2*(i%4), so rs1 {0,2,3,1,3} packs to 0x78 then
                // 0x03.
                bed[3 + s * span + i / 4] |= calls[s][i] << (2 * (i % 4));
            }
        }
        Files.write(new File(dir, name + ".bed").toPath(), bed);
        // The stem has no extension and names all three files.
        return stem.getPath();
    }

    public static String set1(File dir) throws IOException {
        return write(dir, "set1", BIM1, FAM1, CALLS1);
    }

    public static String set2(File dir) throws IOException {
        return write(dir, "set2", BIM2, FAM2, CALLS2);
    }

    public static String lines(String... ls) {
        StringBuilder sb = new StringBuilder();
        for (String l : ls) {
            sb.append(l).append('\n');
        }
        return sb.toString();
    }

    public static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs a Rig the way its users do, from a properties map; extra objects are put on the rig. */
    public static PrimaryContract run(ExecutionRig rig, Map<String, Object> objects, String... keyValues) throws Exception {
        Map<String, Object> props = new HashMap<>();
        props.put("execution.buffer_capacity", "10");
        // keyValues alternate key and value, so an odd count fails on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) {
            props.put(keyValues[i], keyValues[i + 1]);
        }
        rig.initialize(props);
        if (null != objects) {
            rig.putAll(objects);
        }
        PrimaryContract pc = rig.execute();
        // Any failure reported by a block fails the calling test.
        Assert.assertEquals("[]", pc.getFailures().toString());
        return pc;
    }
}
