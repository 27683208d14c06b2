/*
 * Drives the program through Main using properties files, in three runs. A final report transform
 * writes six gzipped files under one stem. A rerun with changed input must leave those files
 * untouched and log that it found them. A cluster plot then reads the same stem and draws one PNG
 * and one SVG per marker. Each run depends on the files the one before left in the temporary
 * folder.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.exec.Main;

public class FinalReportTransformerBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Two samples by three SNPs, listed sample by sample. S1 has no call at rs3, shown as "-"
     * alleles, which the outputs carry through unchanged.
     */
    static final String REPORT = "Report of a test\n[Header]\nGSGT Version\t1.9.4\nNum Samples\t2\n[Data]\n"
            + "SNP Name\tSample ID\tAllele1 - Top\tAllele2 - Top\tGC Score\tX\tY\tX Raw\tY Raw\tB Allele Freq\tLog R Ratio\n"
            + "rs1\tS1\tA\tG\t0.9\t0.8\t0.9\t801\t902\t0.51\t0.11\n"
            + "rs2\tS1\tC\tC\t0.8\t1.5\t0.1\t1503\t104\t0.02\t-0.12\n"
            + "rs3\tS1\t-\t-\t0.1\t0.5\t0.5\t505\t506\t0.48\t0.13\n"
            + "rs1\tS2\tA\tA\t0.9\t1.4\t0.2\t1401\t202\t0.01\t0.21\n"
            + "rs2\tS2\tC\tT\t0.7\t0.7\t0.8\t703\t804\t0.49\t-0.22\n"
            + "rs3\tS2\tG\tG\t0.6\t0.1\t1.6\t105\t1606\t0.98\t0.23\n";

    @Test
    public void transformsOnceThenPlots() throws Exception {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("report.txt"), REPORT.getBytes(StandardCharsets.UTF_8));
        String stem = dir.resolve("out/set").toString();
        File props = write("task_id=IlluminaFinalReportTransform", "FinalReport.IN_PATH=" + dir.resolve("report.txt"),
                "FinalReport.OUT_STEM=" + stem, "execution.buffer_capacity=1000");
        Main.main(new String[] { props.toString() });

        // Each matrix output has one line per sample: its ID, then one tab-separated cell per
        // marker in marker order, each holding two space-separated values. The pairs are the two
        // alleles, X and Y, X Raw and Y Raw, and B Allele Freq with Log R Ratio.
        assertEquals("S1\nS2\n", gunzip(stem + ".indiv.gz"));
        assertEquals("rs1\nrs2\nrs3\n", gunzip(stem + ".marker.gz"));
        assertEquals("S1\tA G\tC C\t- -\nS2\tA A\tC T\tG G\n", gunzip(stem + ".allele.gz"));
        assertEquals("S1\t0.8 0.9\t1.5 0.1\t0.5 0.5\nS2\t1.4 0.2\t0.7 0.8\t0.1 1.6\n", gunzip(stem + ".xy.gz"));
        assertEquals("S1\t801 902\t1503 104\t505 506\nS2\t1401 202\t703 804\t105 1606\n", gunzip(stem + ".raw_xy.gz"));
        assertEquals("S1\t0.51 0.11\t0.02 -0.12\t0.48 0.13\nS2\t0.01 0.21\t0.49 -0.22\t0.98 0.23\n", gunzip(stem + ".logr.gz"));

        // a second run finds the outputs and leaves them alone
        Files.write(dir.resolve("report.txt"), REPORT.replace("S2", "S9").getBytes(StandardCharsets.UTF_8));
        // System.err is swapped for a buffer so the log line can be checked. It is restored in
        // finally so that a failing run does not leave later output captured.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, "UTF-8"));
        try {
            Main.main(new String[] { props.toString() });
        } finally {
            System.setErr(err);
        }
        assertTrue(log.toString("UTF-8").contains("Found existing FinalReport output file(s) [" + stem + ".indiv.gz, "));
        // The report now names S9 instead of S2, so still finding S2 shows the file was not
        // rewritten.
        assertEquals("S1\nS2\n", gunzip(stem + ".indiv.gz"));

        // the sample-major output is the input of a cluster plot
        Path plots = dir.resolve("plots");
        Main.main(new String[] { write("task_id=ClusterPlot", "gt_input_order=IND_MAJOR", "IOProperties.IN_SUFFIX=gz",
                "IOProperties.IN_STEM=" + stem, "IOProperties.OUT_DIRECTORY=" + plots).toString() });
        // File.list gives no fixed order, hence the sort. Each marker yields an .All.png and an
        // .All.svg.
        String[] files = plots.toFile().list();
        Arrays.sort(files);
        assertEquals(Arrays.asList("rs1.All.png", "rs1.All.svg", "rs2.All.png", "rs2.All.svg", "rs3.All.png", "rs3.All.svg"),
                Arrays.asList(files));
        String svg = new String(Files.readAllBytes(plots.resolve("rs2.All.svg")), StandardCharsets.UTF_8);
        // Circle positions are the normalised X and Y times 1000, not the raw values. For S1 at
        // rs2, X 1.5 and Y 0.1 give 1500.0 and 100.0 rather than 1503 and 104. S2's C/T call gets
        // class HET.
        assertTrue(svg.contains("<circle id=\"S1\" class=\"CC\" cx=\"1500.0\" cy=\"100.0\""));
        assertTrue(svg.contains("<circle id=\"S2\" class=\"HET\" cx=\"700.0\" cy=\"800.0\""));
    }

    /**
     * Writes one property per line to a fresh temp file in ISO-8859-1 and returns that file for
     * Main.
     */
    private File write(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
        return f;
    }

    private static String gunzip(String path) throws Exception {
        try (InputStream is = new GZIPInputStream(Files.newInputStream(Paths.get(path)))) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
