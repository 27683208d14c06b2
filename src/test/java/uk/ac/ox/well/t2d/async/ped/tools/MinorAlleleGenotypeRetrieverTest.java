package uk.ac.ox.well.t2d.async.ped.tools;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;

/**
 * MAG is public because BedGenotypeFinderTest reuses it as its input table.
 */
public class MinorAlleleGenotypeRetrieverTest {
    /** The MAG table of set 1 for rs1, rs3, rs4, rs5. */
    public static final String MAG = PlinkSetWriter.lines(
        "SNPID\tCHR\tPOS\tMIN_AL\tMAJ_AL\tMIN_AL_CT\tFID\tIID\tGT",
        "rs1\t1\t100\tA\tG\t3\tF1\tI1\tAA",
        "rs1\t1\t100\tA\tG\t3\tF2\tI2\tAG",
        "rs3\t2\t300\tA\tG\t4\tF1\tI1\tAG",
        "rs3\t2\t300\tA\tG\t4\tF2\tI2\tAG",
        "rs3\t2\t300\tA\tG\t4\tF5\tI5\tAA",
        "rs4\t2\t400\tC\tT\t3\tF3\tI3\tCT",
        "rs4\t2\t400\tC\tT\t3\tF5\tI5\tCC");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listsCarriersOfEachMinorAllele() throws Exception {
        File dir = tmp.getRoot();
        File snps = new File(dir, "snps.txt");
        // Only the first token of a line is taken as the SNP ID, so "rs3 extra" selects rs3. rs5
        // is listed but yields no rows.
        Files.write(snps.toPath(), "rs1\nrs3 extra\nrs4\nrs5\n".getBytes());
        // The output path is the stem plus the suffix, which gives out.mag.
        PlinkSetWriter.run(new MinorAlleleGenotypeRetriever.Rig(), null,
            "SnpInclusionSetPath", snps.getPath(), "BimFamLoader.Stem", PlinkSetWriter.set1(dir),
            "IOProperties.OUT_STEM", dir + "/out", "IOProperties.OUT_SUFFIX", "mag");

        // missing calls and major homozygotes are left out; rs4 ties on homozygotes, so C (first by name) is
        // minor and its homozygote I5 is listed; rs5 is monomorphic, so nobody carries its minor allele
        assertEquals(MAG, PlinkSetWriter.read(new File(dir, "out.mag")));
    }
}
