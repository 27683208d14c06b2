/*
 * Writes small genotype sets into a temporary folder and runs the cluster-plot tasks on them
 * through Main's initialize and execute. The inputs are marker, indiv, allele and xy files under
 * stem "set", a legacy sample-major variant, or a PLINK bed set for splitting by sex. Outputs are
 * checked by their sorted file names, PNG width, JPEG header and the SVG or HTML text. points,
 * legend and info pull values out of that text with regular expressions through all. execute
 * writes a job.properties file that adds the output directory and a 16-character buffer.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.exec.Main;

public class ClusterPlotterBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String MARKERS = "rs1\nrs2\nrs3\n";
    static final String SAMPLES = "S1\nS2\nS3\nS4\nS5\nS6\n";
    /**
     * One row per SNP and one allele pair per sample column; "0 0" is a missing call.
     */
    static final String ALLELES = "rs1\tA A\tA A\tA G\tA G\tG G\t0 0\n"
                                + "rs2\tC C\tC C\tC C\tC C\tC C\tC T\n"
                                + "rs3\tA A\tA A\tA A\tG G\tG G\tG G\n";
    /**
     * Each cell is an x and y intensity pair for one sample, in the same column order as ALLELES.
     */
    static final String XY = "rs1\t1.5 0.1\t1.4 0.2\t0.8 0.9\t0.7 0.8\t0.1 1.5\t0.5 0.5\n"
                           + "rs2\t1.1 0.1\t1.2 0.2\t1.3 0.3\t1.4 0.4\t1.5 0.5\t0.9 0.9\n"
                           + "rs3\t1.8 0.2\t1.7 0.3\t1.6 0.4\t0.2 1.8\t0.3 1.7\t0.4 1.6\n";

    @Test
    public void plotsEachSnpFromMatrixSet() throws Exception {
        Path in = writeMatrixSet();
        Path out = run("task_id=ClusterPlot", "IOProperties.IN_STEM=" + in.resolve("set"));

        // Each SNP gives an "All" plot as both PNG and SVG; list returns the names sorted.
        assertEquals(Arrays.asList("rs1.All.png", "rs1.All.svg", "rs2.All.png", "rs2.All.svg", "rs3.All.png", "rs3.All.svg"), list(out));
        assertEquals(900, ImageIO.read(out.resolve("rs1.All.png").toFile()).getWidth());

        String svg = read(out.resolve("rs1.All.svg"));
        // Coordinates are the inputs scaled by 1000, so 1.5 becomes 1500.0; the classes are AA,
        // HET, GG, or NC for "0 0".
        assertEquals(Arrays.asList("S1 AA 1500.0 100.0", "S2 AA 1400.0 200.0", "S3 HET 800.0 900.0", "S4 HET 700.0 800.0",
                "S5 GG 100.0 1500.0", "S6 NC 500.0 500.0"), points(svg));
        assertEquals(Arrays.asList("Maj Homozyg [A/A] (2)", "Heterozyg [A/G] (2)", "Min Homozyg [G/G] (1)", "No Call (1)"), legend(svg));
        // For rs1, 5 of 6 samples are called (83.33%). G makes up 4 of the 10 called alleles
        // (0.40), and 2 of 6 samples are heterozygous (33.33%).
        assertEquals(Arrays.asList("A", "G", "6", "83.33%", "0.40", "33.33%", "1.00"), info(svg));

        svg = read(out.resolve("rs2.All.svg"));
        assertEquals(6, points(svg).size());
        // Groups with no samples are left out of the legend. The T frequency is 1 of 12 alleles,
        // which shows as 0.08.
        assertEquals(Arrays.asList("Maj Homozyg [C/C] (5)", "Heterozyg [C/T] (1)"), legend(svg));
        assertEquals(Arrays.asList("C", "T", "6", "100.00%", "0.08", "16.67%", "1.00"), info(svg));

        // HWE (3,0,3): 2 * 20/924
        svg = read(out.resolve("rs3.All.svg"));
        assertEquals(Arrays.asList("Maj Homozyg [A/A] (3)", "Min Homozyg [G/G] (3)"), legend(svg));
        assertEquals(Arrays.asList("A", "G", "6", "100.00%", "0.50", "0.00%", "0.0433"), info(svg));
    }

    @Test
    public void transcodesPlotsToRequestedFormat() throws Exception {
        Path in = writeMatrixSet();
        // SvgTranscoder.Format=JPEG gives files ending in ".jpeg".
        Path out = run("task_id=ClusterPlot", "IOProperties.IN_STEM=" + in.resolve("set"), "SvgTranscoder.Format=JPEG");

        byte[] image = Files.readAllBytes(out.resolve("rs1.All.jpeg"));
        // a JPEG starts with its start-of-image marker
        assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8 }, Arrays.copyOf(image, 2));
    }

    @Test
    public void failsOnUnreadableSvg() throws Exception {
        Path in = writeMatrixSet();
        Files.createDirectories(in.resolve("out"));
        // An unterminated svg element is left in the output folder before the run.
        write(in.resolve("out/old.svg"), "<svg xmlns=\"http://www.w3.org/2000/svg\"");

        PrimaryContract pc = execute("task_id=ClusterPlot", "IOProperties.IN_STEM=" + in.resolve("set"));

        // The failure is reported in the contract's failure list, not thrown.
        assertFalse(pc.getFailures().isEmpty());
    }

    @Test
    public void legacyNamesSampleMajorAsHtml() throws Exception {
        Path in = tmp.getRoot().toPath();
        // The legacy set uses .snp, .sample, .allele and .nor names, and its allele and intensity
        // files are sample-major.
        write(in.resolve("set.snp"), MARKERS);
        write(in.resolve("set.sample"), SAMPLES);
        write(in.resolve("set.allele"), transpose(ALLELES));
        write(in.resolve("set.nor"), transpose(XY));
        Path out = run("task_id=LegacyClusterPlot", "IOProperties.IN_STEM=" + in.resolve("set"),
                "gt_input_order=IND_MAJOR", "ClusterPlot.PlotFormat=HTML");

        // With PlotFormat HTML only .html files are written, and no PNGs.
        assertEquals(Arrays.asList("rs1.All.html", "rs2.All.html", "rs3.All.html"), list(out));
        String html = read(out.resolve("rs1.All.html"));
        assertTrue(html.startsWith("<!DOCTYPE html>"));
        assertEquals(Arrays.asList("S1 AA 1500.0 100.0", "S2 AA 1400.0 200.0", "S3 HET 800.0 900.0", "S4 HET 700.0 800.0",
                "S5 GG 100.0 1500.0", "S6 NC 500.0 500.0"), points(html));
        assertEquals(Arrays.asList("A", "G", "6", "83.33%", "0.40", "33.33%", "1.00"), info(html));
        assertEquals(Arrays.asList("C", "T", "6", "100.00%", "0.08", "16.67%", "1.00"), info(read(out.resolve("rs2.All.html"))));
    }

    @Test
    public void plotsBedAllelesBySex() throws Exception {
        Path in = tmp.getRoot().toPath();
        write(in.resolve("set.marker"), MARKERS);
        write(in.resolve("set.indiv"), SAMPLES);
        write(in.resolve("set.xy"), XY);
        // S7 and rs9 are not in the index; sex 1 = male
        write(in.resolve("b.fam"), "F1 S1 0 0 1 1\nF2 S2 0 0 2 1\nF3 S3 0 0 1 1\nF4 S4 0 0 2 2\nF5 S5 0 0 1 2\nF6 S6 0 0 2 2\nF7 S7 0 0 1 2\n");
        write(in.resolve("b.bim"), "1\trs1\t0\t1000\tG\tA\n9\trs9\t0\t9000\tC\tT\n2\trs2\t0\t2000\tT\tC\n3\trs3\t0\t3000\tG\tA\n");
        // SNP-major, 2 bytes per SNP; calls of S1..S7 as in ALLELES (S7: GG, CC, TT, AG)
        Files.write(in.resolve("b.bed"), new byte[] { 0x6c, 0x1b, 0x01,
                (byte) 0xaf, 0x04, 0x00, 0x00, (byte) 0xff, 0x0b, 0x3f, 0x20 });
        Path out = run("task_id=ClusterPlot", "IOProperties.IN_STEM=" + in.resolve("set"),
                "allele_stem=" + in.resolve("b"), "MultiplotHandler.PlotBedSex=true");

        List<String> files = list(out);
        // 3 SNPs times All, Male and Female times SVG and PNG makes 18; rs9, which is not in the
        // marker file, gets no plots.
        assertEquals(18, files.size());
        for (String snp : new String[] { "rs1", "rs2", "rs3" }) {
            for (String label : new String[] { "All", "Male", "Female" }) {
                assertTrue(files.contains(snp + "." + label + ".svg"));
                assertTrue(files.contains(snp + "." + label + ".png"));
            }
        }

        String svg = read(out.resolve("rs1.All.svg"));
        // The plot title takes its chromosome and position from the bim line.
        assertTrue(svg.contains("snp rs1 (All) - chr1:1000"));
        assertEquals(6, points(svg).size());
        assertEquals(Arrays.asList("Maj Homozyg [A/A] (2)", "Heterozyg [A/G] (2)", "Min Homozyg [G/G] (1)", "No Call (1)"), legend(svg));

        svg = read(out.resolve("rs1.Female.svg"));
        // The Female plot holds only the sex-2 samples that are in the index: S2, S4 and S6.
        assertEquals(Arrays.asList("S2 AA 1400.0 200.0", "S4 HET 700.0 800.0", "S6 NC 500.0 500.0"), points(svg));
        // 2 of 3 are called (66.67%), and G is 1 of 4 called alleles (0.25).
        assertEquals(Arrays.asList("A", "G", "3", "66.67%", "0.25", "33.33%", "1.00"), info(svg));

        // HWE (2,0,1): 2 * 3/15
        svg = read(out.resolve("rs3.Male.svg"));
        assertTrue(svg.contains("snp rs3 (Male) - chr3:3000"));
        assertEquals(Arrays.asList("S1 AA 1800.0 200.0", "S3 AA 1600.0 400.0", "S5 GG 300.0 1700.0"), points(svg));
        // The males in the index are S1, S3 and S5. G is 2 of 6 alleles (0.33), and the HWE value
        // 2 * 3/15 shows as 0.400.
        assertEquals(Arrays.asList("A", "G", "3", "100.00%", "0.33", "0.00%", "0.400"), info(svg));
        assertFalse(svg.contains("S7"));
    }

    /** the marker, indiv, allele and xy files of stem "set" in the temporary folder, which it returns */
    private Path writeMatrixSet() throws Exception {
        Path in = tmp.getRoot().toPath();
        write(in.resolve("set.marker"), MARKERS);
        write(in.resolve("set.indiv"), SAMPLES);
        write(in.resolve("set.allele"), ALLELES);
        write(in.resolve("set.xy"), XY);
        return in;
    }

    private Path run(String... props) throws Exception {
        // Any failures in the returned contract are ignored; only the output folder is returned.
        execute(props);
        return tmp.getRoot().toPath().resolve("out");
    }

    private PrimaryContract execute(String... props) throws Exception {
        List<String> lines = new ArrayList<>(Arrays.asList(props));
        lines.add("IOProperties.OUT_DIRECTORY=" + tmp.getRoot().toPath().resolve("out"));
        lines.add("execution.buffer_capacity=16");
        // newFile with a fixed name throws if the file already exists, so each test can call
        // execute only once.
        File f = tmp.newFile("job.properties");
        Files.write(f.toPath(), lines, StandardCharsets.ISO_8859_1);
        Main rig = new Main();
        rig.initialize(f.toString(), null);
        return rig.execute();
    }

    private static String transpose(String matrix) {
        String[][] rows = Arrays.stream(matrix.split("\n")).map(l -> l.split("\t")).toArray(String[][]::new);
        StringBuilder sb = new StringBuilder();
        // Column 0 of each row is the SNP name and is dropped. Output line j is S<j> followed by
        // the jth cell of every SNP row, for example "S1\tA A\tC C\tA A".
        for (int j = 1; j < rows[0].length; j++) {
            sb.append('S').append(j);
            for (String[] r : rows) {
                sb.append('\t').append(r[j]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    private static List<String> points(String svg) {
        // Each match gives the sample id, class, cx and cy joined by spaces.
        return all(svg, "<circle id=\"(\\w+)\" class=\"(\\w+)\" cx=\"([\\d.]+)\" cy=\"([\\d.]+)\"");
    }

    private static List<String> legend(String svg) {
        // Legend entries are the text elements placed at x="2370".
        return all(svg, "<text x=\"2370\" y=\"\\d+\">([^<]*)</text>");
    }

    private static List<String> info(String svg) {
        // Info values are the text elements with dy="60", in document order.
        return all(svg, "dy=\"60\">([^<]*)</text>");
    }

    private static List<String> all(String s, String regex) {
        List<String> l = new ArrayList<>();
        Matcher m = Pattern.compile(regex).matcher(s);
        while (m.find()) {
            // Group 1 and any further groups are joined by single spaces.
            StringBuilder sb = new StringBuilder(m.group(1));
            for (int g = 2; g <= m.groupCount(); g++) {
                sb.append(' ').append(m.group(g));
            }
            l.add(sb.toString());
        }
        return l;
    }

    private static List<String> list(Path dir) throws Exception {
        List<String> l = new ArrayList<>();
        for (File f : dir.toFile().listFiles()) {
            l.add(f.getName());
        }
        // sort(null) uses natural String order, because listFiles returns files in no set order.
        l.sort(null);
        return l;
    }

    private static void write(Path p, String s) throws Exception {
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path p) throws Exception {
        return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
    }
}
