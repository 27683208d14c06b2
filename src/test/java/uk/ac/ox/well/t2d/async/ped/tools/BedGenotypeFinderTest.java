/*
 * Runs two genotype finders over one minor-allele genotype table and a second PLINK set, then
 * compares their outputs. The finder from the genotype.bed package lists only the rows it finds in
 * the set and adds the set's alleles. The finder in this package keeps every table row and adds
 * the set's genotype and SNP id.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;

public class BedGenotypeFinderTest {
    private static final String HEAD = "SNPID\tCHR\tPOS\tMIN_AL\tMAJ_AL\tMIN_AL_CT\tFID\tIID\tGT";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void looksUpMinorAlleleGenotypesInAnotherSet() throws Exception {
        File dir = tmp.getRoot();
        File mag = new File(dir, "set1.mag");
        Files.write(mag.toPath(), MinorAlleleGenotypeRetrieverTest.MAG.getBytes());
        // Writes the second set into the folder and returns the stem that both finders load it by.
        String stem = PlinkSetWriter.set2(dir);

        PlinkSetWriter.run(new uk.ac.ox.well.t2d.async.genotype.bed.BedGenotypeFinder.Rig(), null,
            "MinorAlleleGenotype.Path", mag.getPath(), "BimFamLoader.Stem", stem, "IOProperties.OUT_PATH", dir + "/found.txt");
        assertEquals(PlinkSetWriter.lines(HEAD + "\tBED_ALLELES",
            "rs3\t2\t300\tA\tG\t4\tF5\tI5\tAA\tAA",
            "rs3\t2\t300\tA\tG\t4\tF2\tI2\tAG\tGA",
            "rs4\t2\t400\tC\tT\t3\tF5\tI5\tCC\tCC",
            "rs4\t2\t400\tC\tT\t3\tF3\tI3\tCT\tTC"), PlinkSetWriter.read(new File(dir, "found.txt")));

        PlinkSetWriter.run(new BedGenotypeFinder.Rig(), null,
            "MinorAlleleGenotype.Path", mag.getPath(), "BimFamLoader.Stem", stem, "IOProperties.OUT_PATH", dir + "/joined.txt");
        // Rows with no match in the set, such as rs1 for F1 and F2, get "." in both added columns.
        assertEquals(PlinkSetWriter.lines(HEAD + "\tALT_GT\tALT_SNP_ID",
            "rs1\t1\t100\tA\tG\t3\tF1\tI1\tAA\t.\t.",
            "rs1\t1\t100\tA\tG\t3\tF2\tI2\tAG\t.\t.",
            "rs3\t2\t300\tA\tG\t4\tF1\tI1\tAG\t.\t.",
            "rs3\t2\t300\tA\tG\t4\tF2\tI2\tAG\tGA\trs3",
            "rs3\t2\t300\tA\tG\t4\tF5\tI5\tAA\tAA\trs3",
            "rs4\t2\t400\tC\tT\t3\tF3\tI3\tCT\tTC\trs4",
            "rs4\t2\t400\tC\tT\t3\tF5\tI5\tCC\tCC\trs4"), PlinkSetWriter.read(new File(dir, "joined.txt")));
    }
}
