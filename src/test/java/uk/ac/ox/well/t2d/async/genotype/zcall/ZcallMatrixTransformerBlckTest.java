/*
 * Checks that the zCall matrix transformer keeps the first three columns plus only those sample
 * columns whose header prefix, the text before the dot, is in the inclusion list.
 */
package uk.ac.ox.well.t2d.async.genotype.zcall;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZcallMatrixTransformerBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void keepsFirstThreeAndIncludedSampleColumns() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // Each sample has a GType column and an X column, headed S1.GType, S1.X and so on.
        Files.write(dir.resolve("m.txt"), ("Name\tChr\tPosition\tS1.GType\tS1.X\tS2.GType\tS2.X\tS3.GType\tS3.X\n"
            + "rs1\t1\t100\tAA\t0.1\tAB\t0.5\tBB\t0.9\n"
            + "rs2\t2\t200\tNC\t0.0\tAA\t0.2\tAB\t0.4\n").getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("inc.txt"), "S1\nS3\n".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> p = new HashMap<>();
        p.put("IOProperties.IN_PATH", dir.resolve("m.txt").toString());
        p.put("IOProperties.OUT_PATH", dir.resolve("out.txt").toString());
        p.put(ZcallMatrixTransformerBlck.SAMPLE_INCLUSION_SET_PATH, dir.resolve("inc.txt").toString());
        p.put("execution.buffer_capacity", "16");
        ZcallMatrixTransformerBlck.Rig rig = new ZcallMatrixTransformerBlck.Rig();
        rig.initialize(p);
        rig.execute();

        // S2's two columns are gone from the header and from every row, and the kept columns stay
        // in their input order.
        assertEquals("Name\tChr\tPosition\tS1.GType\tS1.X\tS3.GType\tS3.X\n"
            + "rs1\t1\t100\tAA\t0.1\tBB\t0.9\n"
            + "rs2\t2\t200\tNC\t0.0\tAB\t0.4\n",
            new String(Files.readAllBytes(dir.resolve("out.txt")), StandardCharsets.UTF_8));
    }
}
