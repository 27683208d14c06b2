package uk.ac.ox.well.t2d.async.taqman;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class SdsProcessingBlockTest {
    /**
     * An SDS results header, a blank line, then the column row for the well lines.
     */
    static final String PREAMBLE = "SDS 2.3\tAD Results\t1.0\nFilename\tp.eds\nPlateID\tPA\n\n"
            + "Well\tSample Name\tTask\tAllele X Rn\tAllele Y Rn\tCall\n";
    static final String HEADER = "ID\tRAW_FAM\tRAW_BOTH\tRAW_VIC\tRAW_NC\tRAW_MISSING\tMERGD_FAM\tMERGD_BOTH\tMERGD_VIC"
            + "\tMERGD_NC\tMERGD_DISP\tMERGD_MISSING\tMERGD_MISSING_PLUS_DISP\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sdsCallsBecomePlinkLongFormatAndMetrics() throws Exception {
        Path out = run(null);
        List<String> lgen = Files.readAllLines(out.resolveSibling("res.lgen"));
        // The lgen rows are sorted before comparing, so the check does not depend on write order.
        lgen.sort(null);
        // FAM gives the A1 homozygote, VIC the A2 homozygote and Both the heterozygote. A disputed
        // or empty call gives "0 0". Names are normalised: "OXGN-1abc" becomes OXGN-1, "S2|x"
        // becomes S2 and "S 3" becomes S_3.
        assertEquals(Arrays.asList(
                "OXGN-1\tOXGN-1\trs123\tA A", "OXGN-1\tOXGN-1\trs456\tC T",
                "S2\tS2\trs123\t0 0", "S2\tS2\trs456\tT T",
                "S_3\tS_3\trs123\tA G", "S_3\tS_3\trs456\t0 0",
                "WTD9-O-4\tWTD9-O-4\trs123\t0 0", "WTD9-O-4\tWTD9-O-4\trs456\tC C"), lgen);
        // One fam row per sample: FID and IID are both the sample, the parents are 0, and the last
        // two columns are -9.
        assertEquals("OXGN-1\tOXGN-1\t0\t0\t-9\t-9\nS2\tS2\t0\t0\t-9\t-9\nS_3\tS_3\t0\t0\t-9\t-9\nWTD9-O-4\tWTD9-O-4\t0\t0\t-9\t-9\n",
                read(out, "fam"));
        // Chromosome and position come from the assay sheet; the genetic distance is 0.
        assertEquals("1\trs123\t0\t1000\n2\trs456\t0\t2000\n", read(out, "map"));
        // Take S2: its merged rs123 is disputed and rs456 is VIC, so MISSING is 0 and
        // MISSING_PLUS_DISP is 1 of 2 SNPs, which is 0.5. For S_3, one no-call among 3 raw calls
        // gives 0.3333.
        assertEquals(HEADER
                + "OXGN-1\t2\t1\t0\t0\t0\t1\t1\t0\t0\t0\t0\t0\n"
                + "S2\t0\t1\t2\t0\t0\t0\t0\t1\t0\t1\t0\t0.5\n"
                + "S_3\t0\t2\t0\t1\t0.3333333333333333\t0\t1\t0\t1\t0\t0.5\t0.5\n"
                + "WTD9-O-4\t1\t0\t0\t1\t0.5\t1\t0\t0\t1\t0\t0.5\t0.5\n", read(out, "ind_metrics"));
        // The ID is SnpId|AssayID. For rs123, 1 no-call among 7 raw calls gives 0.1429; merged
        // over 4 samples, there is 1 no-call and 1 dispute, which gives 0.25 and 0.5.
        assertEquals(HEADER
                + "rs123|C_1\t2\t3\t1\t1\t0.1428571428571429\t1\t1\t0\t1\t1\t0.25\t0.5\n"
                + "rs456|C_2\t1\t1\t1\t1\t0.25\t1\t1\t1\t1\t0\t0.25\t0.25\n", read(out, "snp_metrics"));
    }

    @Test
    public void exclusionListsDropSnpsAndSamples() throws Exception {
        // Only the first token of each exclusion line counts. The sample list uses the normalised
        // name S_3.
        Path out = run(new String[] {"rs456\n", "S2 x\nS_3\n"});
        assertEquals("OXGN-1\tOXGN-1\trs123\tA A\nWTD9-O-4\tWTD9-O-4\trs123\t0 0\n", read(out, "lgen"));
        assertEquals("OXGN-1\tOXGN-1\t0\t0\t-9\t-9\nWTD9-O-4\tWTD9-O-4\t0\t0\t-9\t-9\n", read(out, "fam"));
        assertEquals("1\trs123\t0\t1000\n", read(out, "map"));
    }

    @Test
    public void emptyDirectoryIsBypassedToAnEmptyResult() throws Exception {
        // The empty folder still yields an empty lgen and a metrics file that holds only its
        // header.
        Path out = run(null, "empty");
        assertEquals("", read(out, "lgen"));
        assertEquals(HEADER, read(out, "snp_metrics"));
    }

    private Path run(String[] exclusions) throws Exception {
        return run(exclusions, "in");
    }

    private Path run(String[] exclusions, String inDir) throws Exception {
        Path root = tmp.getRoot().toPath();
        // Always created, so a run can point at a folder that exists but holds no input.
        Files.createDirectories(root.resolve("empty"));
        // Assay sheet columns: AssayID, A1, A2, SnpId, Chr, Position. Each SnpId must match an rs
        // folder prefix used below.
        write(root.resolve("assay.csv"), "AssayID,A1,A2,SnpId,Chr,Position\nC_1,A,G,rs123,1,1000\nC_2,C,T,rs456,2,2000\n");
        // rs123: S2 is VIC on one plate and Both on the other (disputed); NTC row skipped; Undetermined = no call; WTD9O-4 becomes WTD9-O-4
        write(root.resolve("in/rs123-a/p1.txt"), PREAMBLE + "A1\tOXGN-1abc\tUnknown\t1.5\t0.2\tAlleleX-FAM\n"
                + "A2\tS2|x\tUnknown\t0.2\t1.5\tAlleleY-VIC\nA3\tS 3\tUnknown\t1\t1\tBoth\n"
                + "A4\tNTC\tNTC\t0.1\t0.1\tNTC\nA5\tWTD9O-4\tUnknown\t0.1\t0.1\tUndetermined\n");
        write(root.resolve("in/rs123-a/p2.txt"), PREAMBLE + "A1\tOXGN-1abc\tUnknown\t1.5\t0.2\tAlleleX-FAM\n"
                + "A2\tS2\tUnknown\t1\t1\tBoth\nA3\tS 3\tUnknown\t1\t1\tBoth\n");
        write(root.resolve("in/rs456-b/p1.txt"), PREAMBLE + "A1\tOXGN-1\tUnknown\t1\t1\tBoth\n"
                + "A2\tS2\tUnknown\t0.2\t1.5\tAlleleY-VIC\nA3\tS 3\tUnknown\t0.1\t0.1\t\nA5\tWTD9O-4\tUnknown\t1.5\t0.2\tAlleleX-FAM\n");
        Map<String, Object> props = new HashMap<>();
        props.put("IOProperties.IN_DIRECTORY", root.resolve(inDir).toString());
        props.put("assay_datasheet_path", root.resolve("assay.csv").toString());
        props.put("IOProperties.OUT_STEM", root.resolve("out/res").toString());
        props.put("execution.buffer_capacity", "1000");
        if (null != exclusions) {
            write(root.resolve("snpx.txt"), exclusions[0]);
            write(root.resolve("sampx.txt"), exclusions[1]);
            props.put("snpExclusionPath", root.resolve("snpx.txt").toString());
            props.put("sampleExclusionPath", root.resolve("sampx.txt").toString());
        }
        ExecutionRig rig = new ExecutionRig(new SdsProcessingBlock());
        rig.initialize(props);
        rig.execute();
        // The stem, not a file; read() resolves each "res.<suffix>" beside it.
        return root.resolve("out/res");
    }

    private static void write(Path p, String s) throws Exception {
        Files.createDirectories(p.getParent());
        Files.write(p, s.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(Path stem, String sfx) throws Exception {
        // Hardcodes "res", which matches the stem that run always sets.
        return new String(Files.readAllBytes(stem.resolveSibling("res." + sfx)), StandardCharsets.UTF_8);
    }
}
