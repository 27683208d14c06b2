/*
 * Writes a three-probe Affymetrix annotation CSV and a tab-separated call table into a temporary
 * folder, then runs two rigs on them. CallTransformerBlck turns the calls into tped and tfam
 * files, and those files are compared as text. FamBimLdrBlck's returned contract is checked for
 * the parsed header, the comment data and the annotation map. props gives both tests the same
 * input paths and a 16-character buffer, so cells cross buffer boundaries.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class CallTransformerBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rewrites both input files on each call and returns a mutable map, so each test can add its
     * own output and mapping keys.
     */
    private Map<String, Object> props() throws Exception {
        Path dir = tmp.getRoot().toPath();
        String hdr = "\"Probe Set ID\",\"Affy SNP ID\",\"dbSNP RS ID\",\"dbSNP Loctype\",\"Chromosome\","
            + "\"Physical Position\",\"Position End\",\"Strand\",\"Flank\",\"Allele A\",\"Allele B\"\n";
        // the empty cell of AX-3 begins a 16 character buffer
        Files.write(dir.resolve("ann.csv"), ("#%genome-version=hg19\n#%chip=A\n" + hdr
            + "\"AX-1\",\"Affx-1\",\"rs1\",\"2\",\"1\",\"1000\",\"1000\",\"+\",\"AC[A/G]TT\",\"A\",\"G\"\n"
            + "\"AX-2\",\"Affx-2\",\"rs2\",\"2\",\"2\",\"2000\",\"2000\",\"-\",\"AC[C/T]TT\",\"C\",\"T\"\n"
            + "\"AX-3\",,\"rs3\",\"2\",\"---\",\"---\",\"---\",\"+\",\"AC[C/T]TT\",\"C\",\"T\"\n")
            .getBytes(StandardCharsets.UTF_8));
        // a comment line with more than one cell
        Files.write(dir.resolve("calls.txt"), ("#%calls=1\n#%files=S1.CEL\tS2.CEL\tS3.CEL\nprobeset_id\tS1.CEL\tS2.CEL\tS3.CEL\n"
            + "AX-1\t0\t1\t2\nAX-2\t-1\t2\t1\nAX-3\t0\t0\t0\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> p = new HashMap<>();
        p.put("affy_annotation_path", dir.resolve("ann.csv").toString());
        p.put("IOProperties.IN_PATH", dir.resolve("calls.txt").toString());
        p.put("execution.buffer_capacity", "16");
        return p;
    }

    @Test
    public void callTableToTpedAndTfam() throws Exception {
        Path dir = tmp.getRoot().toPath();
        // Maps S1 to P1 and S3 to P3; S2 has no entry, and the expected tfam keeps its own name
        // S2. Sample names show up without the ".CEL" suffix of the header.
        Files.write(dir.resolve("map.txt"), "S1\tP1\nS3\tP3\n".getBytes(StandardCharsets.UTF_8));
        Map<String, Object> p = props();
        p.put("CallTransformerBlck.SAMPLE_MAP_PATH", dir.resolve("map.txt").toString());
        p.put("IOProperties.OUT_STEM", dir.resolve("out").toString());
        ExecutionRig rig = new CallTransformerBlck.Rig();
        rig.initialize(p);
        rig.execute();

        // 0/1/2 = AA/AB/BB, -1 = no call; AX-3 (chromosome ---) is left out
        assertEquals("1\tAX-1\t0\t1000\tA A\tA G\tG G\n2\tAX-2\t0\t2000\t0 0\tT T\tC T\n",
            new String(Files.readAllBytes(dir.resolve("out.tped")), StandardCharsets.UTF_8));
        // One tfam line per call column, in header order; the mapped name fills both id columns
        // and the remaining four columns are fixed.
        assertEquals("P1\tP1\t0\t0\t-9\t-9\nS2\tS2\t0\t0\t-9\t-9\nP3\tP3\t0\t0\t-9\t-9\n",
            new String(Files.readAllBytes(dir.resolve("out.tfam")), StandardCharsets.UTF_8));
    }

    @Test
    public void famBimLdrLeavesAnnotationAndHeader() throws Exception {
        ExecutionRig rig = new FamBimLdrBlck.Rig();
        rig.initialize(props());
        PrimaryContract pc = rig.execute();

        assertEquals(Arrays.asList("probeset_id", "S1.CEL", "S2.CEL", "S3.CEL"), pc.get(CallTransformer.HEADER_LINE));
        // Only the first tab-separated cell of the "#%files" comment line is kept; S2.CEL and
        // S3.CEL from that line do not appear.
        assertEquals(Arrays.asList("#%calls=1", "#%files=S1.CEL"), pc.get(CallTransformer.COMMENT_DATA));
        Map<?, ?> ann = (Map<?, ?>) pc.get(AffyProperties.ANNOTATION_MAP);
        // The loader keeps all three annotation rows, including AX-3 with its empty Affy SNP ID
        // and "---" chromosome, even though the transformer leaves AX-3 out.
        assertEquals(3, ann.size());
        assertEquals("G", ((AnnotationEntry) ann.get("AX-1")).getAlleleB());
    }
}
