/*
 * Runs the VCF parsing pipeline over a folder of VCF files with each genotype parser and compares
 * the TPED written at stem + ".tped". Each TPED row holds the chromosome, the site ID (or chr_pos
 * when the ID is "."), 0, the position, and one allele pair per sample, with "0 0" for no call.
 * The uncompressed skipped.vcf repeats a's lines, yet those lines appear once, so that file is not
 * read.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.parser.TableParser;

public class VcfParsingPipelineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String HEAD = "##fileformat=VCFv4.1\n"
        + "##INFO=<ID=VT,Number=1,Type=String,Description=\"Variant type\">\n"
        + "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1\tS2\tS3\n";

    @Test
    public void writesTpedWithEachParsersCalls() throws Exception {
        Path dir = tmp.newFolder("vcfs").toPath();
        String a = HEAD
            + "1\t100\trs1\tA\tG\t100\tPASS\tAA=A;VT=SNP;SRC=pilot\tGT:GQ:GL\t0/0:40:-0.01,-1.5,-4.0\t0/1:25:-1.2,-0.3,-2.5\t1/1:35:-5.0,-2.0,-0.02\n"
            + "1\t200\t.\tC\tT\t100\tPASS\tVT=SNP;SRC=pilot\tGT:GQ:GL\t0/1:30:-2.0,-0.001,-3.0\t0|0:10:-0.02,-1.0,-3.0\t1|1:50:-3,-1,-0.0\n"
            + "2\t300\trs3\tG\tGA\t100\tPASS\tVT=INDEL;SRC=pilot\tGT:GQ:GL\t./.\t0/1:30:-1,-0.01,-2\t0/0:5:-0.0,-1,-2\n";
        gzip(dir.resolve("a.vcf.gz"), a);
        gzip(dir.resolve("b.vcf.gz"), HEAD
            + "2\t400\trs4\tT\tC\t100\tPASS\tVT=SNP;SRC=other\tGT:GQ:GL\t1/1:30:-3,-2,-0.03\t0/1:30:-1.5,-0.04,-3\t0/0:30:-0.05,-1,-2\n");
        Files.write(dir.resolve("skipped.vcf"), a.getBytes(StandardCharsets.UTF_8));

        String rs1 = "1\trs1\t0\t100\t";
        String p200 = "1\t1_200\t0\t200\t";
        // rs3 is an indel and is emitted only by the GQ parser. There, S2's 0/1 with GQ 30 gives G
        // GA, while S3's GQ 5 and p200's S2 with GQ 10 fall below the cut of 20.
        String rs4 = "2\trs4\t0\t400\t";

        // GL at or above log10(0.9) = -0.046 calls ref/ref, ref/alt, alt/alt in that order; VT=SNP lines whose INFO matches
        assertEquals(rs1 + "A A\t0 0\tG G\n" + p200 + "C T\tC C\tT T\n",
            run(dir, "kg", new Vcf1kgGenotypeParser(0.9, "SRC=pilot")));
        // With no INFO filter, b's rs4 is included. S1's -0.03 in third place gives C C, S2's
        // -0.04 gives T C, and S3's best value of -0.05 is just below -0.046, so it gets no call.
        assertEquals(rs1 + "A A\t0 0\tG G\n" + p200 + "C T\tC C\tT T\n" + rs4 + "C C\tT C\t0 0\n",
            run(dir, "kgall", new Vcf1kgGenotypeParser(0.9, null)));

        // GT where GQ >= 20, every line
        assertEquals(rs1 + "A A\tA G\tG G\n" + p200 + "C T\t0 0\tT T\n" + "2\trs3\t0\t300\t0 0\tG GA\t0 0\n"
            + rs4 + "C C\tT C\tT T\n",
            run(dir, "got2d", new VcfGot2dGenotypeParser(20)));

        // the GL rule, for VT=SNP lines listed in column 1 of the inclusion file
        Vcf1kgGenotypeSnpFilter f = new Vcf1kgGenotypeSnpFilter(0.9);
        // Only the first column of each line counts, and the blank line does no harm. 2_300 is
        // listed but dropped because it is an indel.
        f.setChrPosInclusions(Files.write(tmp.getRoot().toPath().resolve("incl.txt"),
            "1_200\n2_400 extra\n\n2_300\n".getBytes(StandardCharsets.UTF_8)).toString());
        assertEquals(p200 + "C T\tC C\tT T\n" + rs4 + "C C\tT C\t0 0\n", run(dir, "filt", f));
    }

    @Test
    public void keepsTheLinesOfSeveralFilesWholeAndInOrder() throws Exception {
        Path dir = tmp.newFolder("many").toPath();
        StringBuilder exp = new StringBuilder();
        for (int c = 1; c <= 6; c++) {
            StringBuilder vcf = new StringBuilder(HEAD);
            for (int i = 1; i <= 30; i++) {
                // Sample 2's GQ equals the line number i, so its 1/1 call passes the GQ cut of 20
                // only from i = 20 on.
                vcf.append(c).append('\t').append(i).append("\t.\tA\tG\t50\tPASS\tVT=SNP\tGT:GQ:GL\t0/1:30:-1,-0.01,-2\t1/1:")
                    .append(i).append(":-3,-2,-0.001\t./.\n");
                exp.append(c).append('\t').append(c).append('_').append(i).append("\t0\t").append(i)
                    .append(i < 20 ? "\tA G\t0 0\t0 0\n" : "\tA G\tG G\t0 0\n");
            }
            gzip(dir.resolve("f" + c + ".vcf.gz"), vcf.toString());
        }
        // Three runs with four executors check that the result is the same from run to run.
        for (int r = 0; r < 3; r++) {
            assertEquals(exp.toString(), run(dir, "many" + r, new VcfGot2dGenotypeParser(20)));
        }
    }

    private String run(Path dir, String name, TableParser parser) throws Exception {
        String stem = tmp.getRoot().toPath().resolve(name).toString();
        VcfParsingPipeline vp = new VcfParsingPipeline();
        vp.setDirectory(dir.toString());
        vp.setStem(stem);
        vp.setVcfParser(parser);
        vp.setExecutorCount(4);
        vp.setBucketCount(4);
        vp.setBufferCapacity(100);
        vp.run();
        return new String(Files.readAllBytes(Path.of(stem + ".tped")), StandardCharsets.UTF_8);
    }

    private void gzip(Path p, String s) throws Exception {
        try (OutputStream os = new GZIPOutputStream(Files.newOutputStream(p))) {
            os.write(s.getBytes(StandardCharsets.UTF_8));
        }
    }
}
