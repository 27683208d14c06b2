/*
 * Runs the VCF genotype finder twice over the same minor-allele genotype table. The first run
 * reads a plain VCF; the second reads its gzip copy with a sample remap file and writes gzip
 * output. A matched row gains the sample's call, GQ, DP, raw data and FORMAT key, plus the site's
 * ID, alleles, QUAL, FILTER and INFO. Matching goes by position and not by SNP id, since x2 meets
 * the VCF's unnamed site at 1:200.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VcfGenotypeFinderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String VCF = "##fileformat=VCFv4.1\n"
        + "##FORMAT=<ID=GT,Number=1,Type=String,Description=\"Genotype\">\n"
        + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\n"
        + "1\t100\trs1\tA\tG\t50\tPASS\tVT=SNP\tGT:GQ:DP:GL\t0/1:30:12:-2.1,-0.01,-3.5\t0/0:40:20:-0.001,-2.5,-5.0\t1/1:25:8:-4.0,-1.9,-0.02\n"
        + "1\t200\t.\tC\tT\t60\tq10\tVT=SNP;AF=0.2\tGT:GQ:DP:GL\t./.\t0|1:15:9:-1.5,-0.2,-2.0\t1|1:55:30:-6.0,-3.0,-0.0001\n"
        + "2\t300\trs3\tG\tA\t.\tPASS\tVT=SNP\tGT:GQ:DP:GL\t1/0:20:7:-3.0,-0.04,-2.2\t0/0:35:11:-0.03,-1.1,-4.0\t0/1:5:3:-0.5,-0.4,-0.6\n";

    /**
     * rs9 at 5:500 has no VCF site, so it never appears in either output.
     */
    static final String MAG = "SNPID CHR POS MIN_AL MAJ_AL MIN_AL_CT FID IID GT\n"
        + "rs1 1 100 G A 3 F1 S1 AG\n"
        + "rs1 1 100 G A 3 F3 S3 GG\n"
        + "x2 1 200 T C 3 F1 S1 CT\n"
        + "x2 1 200 T C 3 F2 S2 CT\n"
        + "rs3 2 300 A G 2 F3 I3 AG\n"
        + "rs9 5 500 A G 1 F1 S1 AG\n";

    static final String HEADER = "SNPID\tCHR\tPOS\tMIN_AL\tMAJ_AL\tMIN_AL_CT\tFID\tIID\tGT\tVCF_GT_AL\tVCF_GT_GQ\tVCF_GT_DP\t"
        + "VCF_GT_DATA\tVCF_GT_KEY\tVCF_POS_ID\tVCF_POS_AL\tVCF_POS_QUAL\tVCF_POS_FILTER\tVCF_POS_INFO\n";
    /**
     * A 0/1 call at a site with REF A and ALT G renders as AG in VCF_GT_AL, with GQ 30 and DP 12
     * taken from the FORMAT fields. VCF_POS_AL is REF followed by ALT.
     */
    static final String RS1_S1 = "rs1\t1\t100\tG\tA\t3\tF1\tS1\tAG\tAG\t30\t12\t0/1:30:12:-2.1,-0.01,-3.5\tGT:GQ:DP:GL\trs1\tAG\t50\tPASS\tVT=SNP\n";
    /**
     * S1 has no call at 1:200, so the call columns are "." while the raw "./." is kept.
     */
    static final String X2_S1 = "x2\t1\t200\tT\tC\t3\tF1\tS1\tCT\t.\t.\t.\t./.\tGT:GQ:DP:GL\t.\tCT\t60\tq10\tVT=SNP;AF=0.2\n";

    @Test
    public void findsMagRowsInVcfWithAndWithoutSampleRemap() throws Exception {
        Path mag = write("mag.txt", MAG);
        Path vcf = write("in.vcf", VCF);
        Path vcfGz = tmp.getRoot().toPath().resolve("in.vcf.gz");
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(vcfGz))) {
            os.write(VCF.getBytes(StandardCharsets.UTF_8));
        }
        // VCF sample S3 is MAG individual I3; S2 becomes I2x, which the MAG table lacks
        Path remap = write("remap.txt", "S3 I3\nS2 I2x\n");

        Path out = tmp.getRoot().toPath().resolve("out.tsv");
        run(mag, vcf, null, out);
        // Without a remap, the rs3 row for I3 finds no VCF sample of that name and is dropped.
        assertEquals(HEADER + RS1_S1
            + "rs1\t1\t100\tG\tA\t3\tF3\tS3\tGG\tGG\t25\t8\t1/1:25:8:-4.0,-1.9,-0.02\tGT:GQ:DP:GL\trs1\tAG\t50\tPASS\tVT=SNP\n"
            + X2_S1
            + "x2\t1\t200\tT\tC\t3\tF2\tS2\tCT\tCT\t15\t9\t0|1:15:9:-1.5,-0.2,-2.0\tGT:GQ:DP:GL\t.\tCT\t60\tq10\tVT=SNP;AF=0.2\n",
            new String(Files.readAllBytes(out), StandardCharsets.UTF_8));

        Path outGz = tmp.getRoot().toPath().resolve("out2.tsv.gz");
        run(mag, vcfGz, remap, outGz);
        try (InputStream is = new GZIPInputStream(Files.newInputStream(outGz))) {
            // With S3 read as I3, rs3 now matches S3's 0/1, shown as GA because REF is G and ALT
            // is A, and its QUAL of "." passes through. The rows for rs1 on S3 and x2 on S2 drop
            // out because those samples are renamed.
            assertEquals(HEADER + RS1_S1 + X2_S1
                + "rs3\t2\t300\tA\tG\t2\tF3\tI3\tAG\tGA\t5\t3\t0/1:5:3:-0.5,-0.4,-0.6\tGT:GQ:DP:GL\trs3\tGA\t.\tPASS\tVT=SNP\n",
                new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private void run(Path mag, Path vcf, Path remap, Path out) throws Exception {
        Properties p = new Properties();
        p.setProperty("MinorAlleleGenotype.Path", mag.toString());
        p.setProperty("IOProperties.IN_PATH", vcf.toString());
        p.setProperty("IOProperties.OUT_PATH", out.toString());
        if (null != remap) {
            p.setProperty("VcfGenotypeFinder.SampleRemap.Path", remap.toString());
        }
        p.setProperty("execution.buffer_capacity", "64");
        // The rig is configured from a properties file, so the settings are stored in a new
        // temporary file and its path is passed to initialize.
        Path props = tmp.newFile().toPath();
        try (Writer w = Files.newBufferedWriter(props)) {
            p.store(w, null);
        }
        VcfGenotypeFinder.Rig rig = new VcfGenotypeFinder.Rig();
        rig.initialize(props.toString(), null);
        rig.execute();
    }

    private Path write(String name, String content) throws Exception {
        return Files.write(tmp.getRoot().toPath().resolve(name), content.getBytes(StandardCharsets.UTF_8));
    }
}
