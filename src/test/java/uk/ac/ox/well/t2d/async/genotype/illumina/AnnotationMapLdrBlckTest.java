/*
 * Runs the annotation loader block twice against one property map. The first pass reads an
 * Illumina manifest and writes a concise annotation CSV, and the second pass finds that CSV. Both
 * passes must leave the same file and return the same two-entry map keyed by SNP name. Only the
 * rows in the manifest's assay section reach either output; the heading and controls rows are left
 * out.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class AnnotationMapLdrBlckTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void manifestToConciseAnnotationAndBack() throws Exception {
        Path dir = tmp.getRoot().toPath();
        Files.write(dir.resolve("manifest.csv"), ("Illumina, Inc.\n[Heading]\nDescriptor File Name,Test.bpm\n"
            + "Loci Count ,2\n[Assay]\nIlmnID,Name,IlmnStrand,SNP,AddressA_ID,Chr,MapInfo,BeadSetID\n"
            + "rs1-131_T_F,rs1,TOP,[A/G],101,1,1000,500\n"
            + "rs2-131_B_R,rs2,BOT,[T/C],102,2,2000,501\n"
            + "[Controls]\n0027630314,Staining,Red,DNP (High)\n").getBytes(StandardCharsets.UTF_8));
        Map<String, Object> p = new HashMap<>();
        p.put("illumina_annotation_path", dir.resolve("manifest.csv").toString());
        p.put("concise_annotation_path", dir.resolve("concise.csv").toString());
        p.put("execution.buffer_capacity", "16");

        for (int run = 0; run < 2; run++) { // the second run reads the concise file back
            ExecutionRig rig = new ExecutionRig(new AnnotationMapLdrBlck());
            rig.initialize(p);
            PrimaryContract pc = rig.execute();

            // The concise file drops IlmnID and AddressA_ID and appends Allele1 and Allele2. Both
            // rows carry A,G, including rs2, whose SNP column is [T/C] on the BOT strand.
            assertEquals("Name,IlmnStrand,SNP,Chr,MapInfo,BeadSetID,Allele1,Allele2\n"
                + "rs1,TOP,[A/G],1,1000,500,A,G\nrs2,BOT,[T/C],2,2000,501,A,G\n",
                new String(Files.readAllBytes(dir.resolve("concise.csv")), StandardCharsets.UTF_8));
            // The map is keyed by the Name column, so rs2 finds the second row.
            Map<?, ?> map = (Map<?, ?>) pc.get("illumina_annotation_map");
            assertEquals(2, map.size());
            AnnotationEntry bot = (AnnotationEntry) map.get("rs2");
            assertEquals("2000 A G", bot.getMapInfo() + " " + bot.getAllele1() + " " + bot.getAllele2());
        }
    }
}
