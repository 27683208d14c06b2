/*
 * Runs the bed metrics rigs on PLINK set 1 inside a series block and compares the written
 * snp_metrics and ind_metrics files with fixed text. One test uses BedMetricsRig with both
 * parsers; the other uses CallMetricsRig fed by BedDataLoader. Both must produce the same
 * snp_metrics.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.io.PropertiesSubContractor;
import uk.ac.ox.well.t2d.async.ped.IndividualMetricsParser;
import uk.ac.ox.well.t2d.async.ped.PlinkSetWriter;
import uk.ac.ox.well.t2d.async.ped.SnpMetricsParser;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class BedMetricsRigTest {
    /** The snp_metrics of set 1: rs4 ties on homozygotes (C minor by name), rs5 is monomorphic. */
    public static final String SNP_METRICS = PlinkSetWriter.lines(
        "CHR\tSNPID\tDIST\tPOS\tA1\tA2\tHOM1\tHET\tHOM2\tNC\tMISS\tTOT_AL_CT\tMIN_AL_CT\tMIN_AL_FRQ\tMIN_AL\tMAJ_AL",
        "1\trs1\t0\t100\tA\tG\t1\t1\t2\t1\t0.2\t8\t3\t0.375\tA\tG",
        "1\trs2\t0\t200\tC\tT\t0\t1\t3\t1\t0.2\t8\t1\t0.125\tC\tT",
        "2\trs3\t0\t300\tG\tA\t2\t2\t1\t0\t0\t10\t4\t0.4\tA\tG",
        "2\trs4\t0\t400\tT\tC\t1\t1\t1\t2\t0.4\t6\t3\t0.5\tC\tT",
        "3\trs5\t0\t500\tA\tC\t5\t0\t0\t0\t0\t10\t0\t0\tC\tA");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesSnpAndIndividualMetrics() throws Exception {
        File dir = tmp.getRoot();
        final BedMetricsRig bmr = new BedMetricsRig();
        // Inside commence, before super.commence(), the anonymous block copies its executor
        // service, bucket count and buffer capacity onto the rig and adds the two parsers. Each
        // parser gets its own output suffix.
        SeriesBlock sb = new SeriesBlock() {
            @Override
            public void commence() {
                bmr.setExecutorService(serv);
                bmr.setBucketCount(bucketCount);
                bmr.setBufferCapacity(bufferCapacity);
                bmr.addBedParser(new SnpMetricsParser(), new PropertiesSubContractor<>("IOProperties.OUT_SUFFIX", "snp_metrics"));
                bmr.addBedParser(new IndividualMetricsParser(), new PropertiesSubContractor<>("IOProperties.OUT_SUFFIX", "ind_metrics"));
                super.commence();
            }
        };
        sb.addProcessor(bmr);
        PlinkSetWriter.run(new ExecutionRig(sb), null, "BimFamLoader.Stem", PlinkSetWriter.set1(dir), "IOProperties.OUT_STEM", dir + "/out");

        // rs1 has calls 0,2,3,1,3: HOM1 1, HET 1, HOM2 2, NC 1, MISS 1/5 = 0.2, TOT_AL_CT 8, and
        // an A count of 2+1 = 3, so a frequency of 0.375. I1's calls across rs1 to rs5 are
        // 0,3,2,1,0, so 1 HET among 4 called gives 0.25.
        assertEquals(SNP_METRICS, PlinkSetWriter.read(new File(dir, "out.snp_metrics")));
        // heterozygosity mean 0.23, sd 0.2280350850198276
        assertEquals(PlinkSetWriter.lines(
            "FID\tIID\tPID\tMID\tSEX\tPTYP\tHOM1\tHET\tHOM2\tNC\tMISS\tHETZGY_MEAN\tHETZGY_SD_MEAN",
            "F1\tI1\t0\t0\t1\t2\t2\t1\t1\t1\t0.2\t0.25\t0.08770580193070275",
            "F2\tI2\t0\t0\t2\t1\t1\t2\t1\t1\t0.2\t0.5\t1.1840283260644893",
            "F3\tI3\t0\t0\t1\t-9\t2\t2\t1\t0\t0\t0.4\t0.7454993164109747",
            "F4\tI4\t0\t0\t2\t2\t3\t0\t1\t1\t0.2\t0\t1.0086167222030837",
            "F5\tI5\t0\t0\t1\t1\t1\t0\t3\t1\t0.2\t0\t1.0086167222030837"), PlinkSetWriter.read(new File(dir, "out.ind_metrics")));
    }

    @Test
    public void callMetricsRigWritesSnpMetricsAfterBedDataLoader() throws Exception {
        File dir = tmp.getRoot();
        final CallMetricsRig cmr = new CallMetricsRig();
        cmr.setMetricParser(new SnpMetricsParser());
        cmr.setSuffixOut("snp_metrics");
        // Only the executor and bucket count are copied here; the parser and suffix were set
        // directly on the rig.
        SeriesBlock sb = new SeriesBlock() {
            @Override
            public void commence() {
                cmr.setExecutorService(serv);
                cmr.setBucketCount(bucketCount);
                super.commence();
            }
        };
        sb.addProcessor(new BedDataLoader());
        sb.addProcessor(cmr);
        PlinkSetWriter.run(new ExecutionRig(sb), null, "BimFamLoader.Stem", PlinkSetWriter.set1(dir), "IOProperties.OUT_STEM", dir + "/cm");

        // The expected text is the same as in the first test, shared through SNP_METRICS.
        assertEquals(SNP_METRICS, PlinkSetWriter.read(new File(dir, "cm.snp_metrics")));
    }
}
