/*
 * Diffs the two PLINK sets from PlinkSetWriter and checks the re-encoded bed rows on the SNPs and
 * samples they share, one result per set.
 */
package uk.ac.ox.well.t2d.async.ped.diff.rig;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;

public class BedDiffBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void reEncodesBothSetsOnSharedSnpsAndSamples() throws Exception {
        File dir = tmp.getRoot();
        PrimaryContract pc = PlinkSetWriter.run(new BedDiffBlck.Rig(), null,
            "BedDiffRig.Stem1", PlinkSetWriter.set1(dir), "BedDiffRig.Stem2", PlinkSetWriter.set2(dir));

        Set<String> bodies = new HashSet<>();
        for (Object o : pc.getResults()) {
            // duplicate() lets the bytes be read without moving the result buffer's own position.
            ByteBuffer bb = ((ByteBuffer) o).duplicate();
            StringBuilder sb = new StringBuilder();
            while (bb.hasRemaining()) {
                sb.append(String.format("%02x", bb.get()));
            }
            bodies.add(sb.toString());
        }
        // rows rs2, rs3, rs4; set 1 samples I2 I3 I5, set 2 samples in its own order I5 I2 I3
        Set<String> expected = new HashSet<>();
        // Each byte is one shared SNP holding three 2-bit calls, low bits first. For rs2 in set 1,
        // I2 is 3, I3 is 2 and I5 is 1, giving 3 + 2*4 + 1*16 = 0x1b.
        expected.add("1b3239");
        expected.add("2d0b27");
        assertEquals(expected, bodies);
        // The size check catches two equal results, which the set would merge into one.
        assertEquals(2, pc.getResults().size());
    }
}
