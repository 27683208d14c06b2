/*
 * Checks the genotype matrix reformatter on small xy matrices. It covers filtering by SNP and
 * individual lists, gzip output chosen by suffix, the companion index reformatter giving matching
 * marker and indiv files, and each duplicate-ID rule. Inputs are written under a stem as .marker,
 * .indiv and .xy files, and the helpers resolve every name against the temporary folder.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix.format;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class GenotypeMatrixReformatterBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path write(String name, String text) throws Exception {
        return Files.write(tmp.getRoot().toPath().resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Names ending in .gz are decompressed; any other file is read as it is.
     */
    private String read(String name) throws Exception {
        Path p = tmp.getRoot().toPath().resolve(name);
        if (!name.endsWith(".gz")) return new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
        try (InputStream in = new GZIPInputStream(Files.newInputStream(p))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds the properties both tests share; callers add the input order and any filter, suffix
     * or rule.
     */
    private Map<String, Object> props(String inStem, String outStem) {
        Map<String, Object> p = new HashMap<>();
        p.put("IOProperties.IN_STEM", tmp.getRoot().toPath().resolve(inStem).toString());
        p.put("IOProperties.OUT_STEM", tmp.getRoot().toPath().resolve(outStem).toString());
        p.put("GenotypeProperties.MatrixTypeComponent", "xy");
        p.put("execution.buffer_capacity", "16");
        return p;
    }

    @Test
    public void reformatsFilteredMatrixAndIndex() throws Exception {
        write("in.marker", "rs1\nrs2\nrs3\n");
        write("in.indiv", "I1\nI2\nI3\n");
        // SNP-major: one row per marker, then one X Y pair per individual in .indiv order.
        write("in.xy", "rs1\t0.1 0.2\t0.3 0.4\t0.5 0.6\nrs2\t1.1 1.2\t1.3 1.4\t1.5 1.6\nrs3\t2.1 2.2\t2.3 2.4\t2.5 2.6\n");
        write("snps.txt", "rs3\nrs1\n");
        write("inds.txt", "I1\nI3\n");
        Map<String, Object> p = props("in", "out");
        p.put("gt_input_order", "SNP_MAJOR");
        p.put("IOProperties.OUT_SUFFIX", "gz");
        p.put("FilterLdrBlock.snpInclusionPath", tmp.getRoot().toPath().resolve("snps.txt").toString());
        p.put("FilterLdrBlock.indExclusionPath", tmp.getRoot().toPath().resolve("inds.txt").toString());
        ExecutionRig rig = new ExecutionRig(new GenotypeMatrixReformatterBlck());
        rig.initialize(p);
        rig.execute();

        // Rows keep their input order, rs1 before rs3, even though snps.txt lists rs3 first. Only
        // I1 and I3 remain, the two named in the file given as indExclusionPath.
        assertEquals("rs1\t0.1 0.2\t0.5 0.6\nrs3\t2.1 2.2\t2.5 2.6\n", read("out.xy.gz"));
        assertEquals("rs1\nrs3\n", read("out.marker.gz"));
        assertEquals("I1\nI3\n", read("out.indiv.gz"));

        // The same map serves the index rig with a new stem and no suffix, so its files are plain
        // text.
        p.put("IOProperties.OUT_STEM", tmp.getRoot().toPath().resolve("idx").toString());
        p.remove("IOProperties.OUT_SUFFIX");
        ExecutionRig idxRig = new GenotypeIndexReformatterBlck.Rig();
        idxRig.initialize(p);
        idxRig.execute();
        assertEquals("rs1\nrs3\n", read("idx.marker"));
        assertEquals("I1\nI3\n", read("idx.indiv"));
    }

    @Test
    public void duplicateIdsFollowTheRule() throws Exception {
        write("dup.marker", "rs1\nrs2\nrs1\n");
        write("dup.indiv", "I1\nI2\nI1\n");
        // IND_MAJOR: rows are individuals and columns are markers; I1 and rs1 each appear twice.
        write("dup.xy", "I1\t1 1\t2 2\t3 3\nI2\t4 4\t5 5\t6 6\nI1\t7 7\t8 8\t9 9\n");
        // FORMER keeps the first of each duplicate, and LATTER keeps the last, with kept rows and
        // columns in file order. NEITHER drops every duplicated ID, which leaves only I2 at rs2,
        // the cell 5 5.
        String[][] expected = {
            {"FORMER", "I1\t1 1\t2 2\nI2\t4 4\t5 5\n", "rs1\nrs2\n", "I1\nI2\n"},
            {"LATTER", "I2\t5 5\t6 6\nI1\t8 8\t9 9\n", "rs2\nrs1\n", "I2\nI1\n"},
            {"NEITHER", "I2\t5 5\n", "rs2\n", "I2\n"}};
        for (String[] e : expected) {
            // The output stem is the rule name, so the three runs write separate files.
            Map<String, Object> p = props("dup", e[0]);
            p.put("gt_input_order", "IND_MAJOR");
            p.put("DuplicateLogic.Rule", e[0]);
            ExecutionRig rig = new ExecutionRig(new GenotypeMatrixReformatterBlck());
            rig.initialize(p);
            rig.execute();
            // The rule name is the assertion message, so a failure shows which rule broke.
            assertEquals(e[0], e[1], read(e[0] + ".xy"));
            assertEquals(e[0], e[2], read(e[0] + ".marker"));
            assertEquals(e[0], e[3], read(e[0] + ".indiv"));
        }
    }
}
