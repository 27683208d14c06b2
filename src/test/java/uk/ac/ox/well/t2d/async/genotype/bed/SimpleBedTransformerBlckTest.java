/*
 * Runs SimpleBedTransformerBlck through the PlinkSetWriter helpers on the first fixture PLINK set
 * in a temporary folder. With no entry lists it writes the whole set back: the bed bytes are
 * identical, the bim is unchanged and the fam comes out tab-separated. With bim and fam lists it
 * writes only the listed SNPs and samples, in list order and SNP-major. entry builds each list
 * item by setting its cells one by one and then validating it.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.ped.PedEntry;
import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;

public class SimpleBedTransformerBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void rewritesWholeSetWhenNoListsGiven() throws Exception {
        File dir = tmp.getRoot();
        String stem = PlinkSetWriter.set1(dir);
        // null means no lists are passed, so nothing is selected and the whole set is written.
        PlinkSetWriter.run(new SimpleBedTransformerBlck.Rig(), null,
            "BimFamLoader.Stem", stem, "IOProperties.OUT_STEM", dir + "/out");

        assertArrayEquals(Files.readAllBytes(new File(stem + ".bed").toPath()), Files.readAllBytes(new File(dir, "out.bed").toPath()));
        assertEquals(PlinkSetWriter.lines(PlinkSetWriter.BIM1), PlinkSetWriter.read(new File(dir, "out.bim")));
        // The fixture fam is space-separated, and the output uses tabs.
        assertEquals(PlinkSetWriter.lines(PlinkSetWriter.FAM1).replace(' ', '\t'), PlinkSetWriter.read(new File(dir, "out.fam")));
    }

    @Test
    public void writesListedSnpsAndSamplesInListOrder() throws Exception {
        File dir = tmp.getRoot();
        String stem = PlinkSetWriter.set1(dir);
        Map<String, Object> lists = new HashMap<>();
        // The list order, rs4 then rs2, is the order the output bim and bed must follow.
        lists.put(BedConstants.OUT_BIM_LIST, Arrays.asList(entry(new BimEntry(), 0, "2\trs4\t0\t400\tT\tC"), entry(new BimEntry(), 1, "1\trs2\t0\t200\tC\tT")));
        lists.put(BedConstants.OUT_FAM_LIST, Arrays.asList(entry(new FamEntry(), 0, "F5\tI5\t0\t0\t1\t1"), entry(new FamEntry(), 1, "F1\tI1\t0\t0\t1\t2")));
        PlinkSetWriter.run(new SimpleBedTransformerBlck.Rig(), lists,
            "BimFamLoader.Stem", stem, "IOProperties.OUT_STEM", dir + "/sub", "gt_output_order", "SNP_MAJOR");

        // rs4: I5 hom A2 (11), I1 missing (01); rs2: I5 missing (01), I1 hom A2 (11)
        assertArrayEquals(new byte[] {0x6c, 0x1b, 0x01, 0x07, 0x0d}, Files.readAllBytes(new File(dir, "sub.bed").toPath()));
        assertEquals("2\trs4\t0\t400\tT\tC\n1\trs2\t0\t200\tC\tT\n", PlinkSetWriter.read(new File(dir, "sub.bim")));
        assertEquals("F5\tI5\t0\t0\t1\t1\nF1\tI1\t0\t0\t1\t2\n", PlinkSetWriter.read(new File(dir, "sub.fam")));
    }

    /**
     * Cells go in with a 1-based row of index+1 and 1-based columns, and validate runs only after
     * every cell is set.
     */
    private static <E extends PedEntry> E entry(E e, int index, String line) throws Exception {
        String[] cells = line.split("\t");
        for (int i = 0; i < cells.length; i++) {
            e.set(index + 1, i + 1, cells[i]);
        }
        e.validate();
        return e;
    }
}
