/*
 * Checks that merging two per-SNP metrics tables adds up the genotype counts of SNPs found in both
 * and recomputes the derived columns, while SNPs in only one table pass through. The merger runs
 * as the second stage of a series block, after a metadata reader that supplies the input paths.
 * The merged file is compared after its data rows are sorted.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class SnpMetricsMergerRigTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sumsCountsPerSnp() throws Exception {
        File dir = tmp.getRoot();
        File a = new File(dir, "a.snp_metrics");
        Files.write(a.toPath(), BedMetricsRigTest.SNP_METRICS.getBytes());
        File b = new File(dir, "b.snp_metrics");
        Files.write(b.toPath(), PlinkSetWriter.lines(
            "CHR SNPID DIST POS A1 A2 HOM1 HET HOM2 NC MISS TOT_AL_CT MIN_AL_CT MIN_AL_FRQ MIN_AL MAJ_AL",
            "1 rs2 0 200 C T 0 1 2 1 0.25 6 1 0.1666666666666667 C T",
            "2 rs4 0 400 T C 0 2 1 1 0.25 6 2 0.3333333333333333 T C",
            "5 rs9 0 900 A T 4 0 0 0 0 8 0 0 T A").getBytes());

        final SnpMetricsMergerRig smr = new SnpMetricsMergerRig();
        // Hands the block's inherited serv and bucketCount to the merger before super.commence()
        // runs, because the merger is built outside the block.
        SeriesBlock sb = new SeriesBlock() {
            @Override
            public void commence() {
                smr.setExecutorService(serv);
                smr.setBucketCount(bucketCount);
                super.commence();
            }
        };
        // Reads the list of input paths that run supplies below under the same key.
        sb.addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("SnpMetricsMerger.Paths"));
        sb.addProcessor(smr);
        PlinkSetWriter.run(new ExecutionRig(sb), Collections.singletonMap("SnpMetricsMerger.Paths", (Object) Arrays.asList(a.getPath(), b.getPath())),
            "IOProperties.OUT_PATH", dir + "/merged.snp_metrics");

        // the files are read in parallel, so the row order is that of arrival
        List<String> rows = Arrays.asList(PlinkSetWriter.read(new File(dir, "merged.snp_metrics")).split("\n"));
        // Sorting from index 1 keeps the header first, and the expected rows are listed in the
        // order that String sorting gives.
        Collections.sort(rows.subList(1, rows.size()));
        // For rs2, b's counts of 0/1/2/1 merge to 0/2/5/2. That gives 9 calls and MISS 2/9, then 7
        // called genotypes and TOT_AL_CT 14, and MIN_AL_CT 2 gives 2/14 = 0.1428571428571429. rs9
        // appears only in b and is copied unchanged.
        assertEquals(Arrays.asList(
            "CHR\tSNPID\tDIST\tPOS\tA1\tA2\tHOM1\tHET\tHOM2\tNC\tMISS\tTOT_AL_CT\tMIN_AL_CT\tMIN_AL_FRQ\tMIN_AL\tMAJ_AL",
            "1\trs1\t0\t100\tA\tG\t1\t1\t2\t1\t0.2\t8\t3\t0.375\tA\tG",
            "1\trs2\t0\t200\tC\tT\t0\t2\t5\t2\t0.2222222222222222\t14\t2\t0.1428571428571429\tC\tT",
            "2\trs3\t0\t300\tG\tA\t2\t2\t1\t0\t0\t10\t4\t0.4\tA\tG",
            "2\trs4\t0\t400\tT\tC\t1\t3\t2\t3\t0.3333333333333333\t12\t5\t0.4166666666666667\tT\tC",
            "3\trs5\t0\t500\tA\tC\t5\t0\t0\t0\t0\t10\t0\t0\tC\tA",
            "5\trs9\t0\t900\tA\tT\t4\t0\t0\t0\t0\t8\t0\t0\tT\tA"), rows);
    }
}
