/*
 * Writes per-sample gzip generic data files into a folder, runs the AffyChpExtract task through
 * Main.main, and decompresses the allele, xy, marker and indiv matrix files it writes. chp writes
 * one file through header, group and dataSet, with string and wstring writing the length-prefixed
 * text fields, all big-endian via DataOutputStream. extract writes the annotation CSV and a
 * properties file with a small bucket count before running. The tests cover sample sort order, how
 * calls are turned into alleles, skipping a non-chp file, and the UNKNOWN name for a file outside
 * the naming pattern.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import uk.ac.ox.well.t2d.async.exec.Main;

public class AffymetrixExtractorBlockTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The annotation has two "#%" comment lines, a 16-column quoted header and two probes: AX-1
     * with A/G on "+" and AX-2 with C/T on "-".
     */
    static final String ANNOTATION = "#%chip_type=Axiom_Test\n#%lib-set-version=r1\n"
            + "\"Probe Set ID\",\"Affy SNP ID\",\"dbSNP RS ID\",\"dbSNP Loctype\",\"Chromosome\",\"Physical Position\","
            + "\"Position End\",\"Strand\",\"ChrX pseudo-autosomal region 1\",\"Cytoband\",\"Flank\",\"Allele A\",\"Allele B\","
            + "\"Ref Allele\",\"Alt Allele\",\"Extra\"\n"
            + "\"AX-1\",\"Affx-1\",\"rs11\",\"2\",\"1\",\"1000\",\"1000\",\"+\",\"0\",\"p36\",\"AC[A/G]TG\",\"A\",\"G\",\"A\",\"G\",\"x\"\n"
            + "\"AX-2\",\"Affx-2\",\"rs22\",\"2\",\"2\",\"2000\",\"2000\",\"-\",\"0\",\"q11\",\"AC[C/T]TG\",\"C\",\"T\",\"C\",\"T\",\"x\"\n";

    @Test
    public void extractsChpDirectoryToMatrixFiles() throws Exception {
        Path in = tmp.newFolder("chp").toPath();
        // call codes: 6 AA, 7 BB, 8 AB, 11 no call
        chp(in.resolve("S1.AxiomGT1.chp.gz"), new Object[][] { { "AX-1", 6, 0.01f, 1000.5f, 200.25f, 6 }, { "AX-2", 8, 0.02f, 500f, 600f, 8 } });
        // "S-2" sorts before "S1" because '-' (0x2D) is below '1' (0x31), and every expected
        // matrix lists S-2 first.
        chp(in.resolve("S-2.AxiomGT1.chp.gz"), new Object[][] { { "AX-1", 7, 0.03f, 150f, 1250.75f, 7 }, { "AX-2", 11, 0.5f, 10f, 20f, 6 } });
        chp(in.resolve("S3.AxiomGT1.chp.gz"), new Object[][] { { "AX-1", 8, 0.04f, 700f, 700f, 8 }, { "AX-2", 7, 0.05f, 90f, 1000f, 7 } });
        chp(in.resolve("S4.AxiomGT1.chp.gz"), new Object[][] { { "AX-1", 6, 0.06f, 900f, 100f, 6 }, { "AX-2", 6, 0.07f, 800f, 50f, 6 } });
        // notes.txt produces no sample row: each matrix below has exactly four rows.
        Files.write(in.resolve("notes.txt"), "not a chp file\n".getBytes(StandardCharsets.UTF_8));
        Path out = extract(in);

        // S-2's AX-2 has call 11 but forced call 6 and comes out "0 0", so the Call column is the
        // one used. S3's AX-2 call 7 gives "T T", its B allele twice.
        assertEquals("S-2\tG G\t0 0\nS1\tA A\tC T\nS3\tA G\tT T\nS4\tA A\tC C\n", gunzip(out.resolve("set.allele.gz")));
        // Each cell is signal A and signal B in Java float form, so 150f prints as "150.0" and
        // 1250.75f as "1250.75".
        assertEquals("S-2\t150.0 1250.75\t10.0 20.0\nS1\t1000.5 200.25\t500.0 600.0\nS3\t700.0 700.0\t90.0 1000.0\n"
                + "S4\t900.0 100.0\t800.0 50.0\n", gunzip(out.resolve("set.xy.gz")));
        assertEquals("AX-1\nAX-2\n", gunzip(out.resolve("set.marker.gz")));
        assertEquals("S-2\nS1\nS3\nS4\n", gunzip(out.resolve("set.indiv.gz")));
        // the per-sample working files are gone
        assertEquals(Arrays.asList("all_extract.txt.gz"), Arrays.asList(out.resolve("00.working").toFile().list()));
    }

    @Test(timeout = 20000)
    public void namesChpFileOutsideTheNamePatternUnknown() throws Exception {
        Path in = tmp.newFolder("chp").toPath();
        chp(in.resolve("S1.AxiomGT1.chp.gz"), new Object[][] { { "AX-1", 6, 0.01f, 1000.5f, 200.25f, 6 }, { "AX-2", 8, 0.02f, 500f, 600f, 8 } });
        // "S5.chp.gz" lacks the ".AxiomGT1" part of the other names, and the expected output names
        // that sample UNKNOWN.
        chp(in.resolve("S5.chp.gz"), new Object[][] { { "AX-1", 7, 0.03f, 150f, 1250.75f, 7 }, { "AX-2", 6, 0.5f, 10f, 20f, 6 } });
        Path out = extract(in);

        // UNKNOWN sorts after S1 ('U' is above 'S'); its calls 7 and 6 give "G G" for AX-1 and "C
        // C" for AX-2.
        assertEquals("S1\tA A\tC T\nUNKNOWN\tG G\tC C\n", gunzip(out.resolve("set.allele.gz")));
    }

    private Path extract(Path in) throws Exception {
        Path annot = tmp.getRoot().toPath().resolve("annot.csv");
        Files.write(annot, ANNOTATION.getBytes(StandardCharsets.UTF_8));
        Path out = tmp.getRoot().toPath().resolve("out");
        File props = tmp.newFile();
        // more samples than buckets: the writer's buckets are reused
        Files.write(props.toPath(), Arrays.asList("task_id=AffyChpExtract", "IOProperties.IN_DIRECTORY=" + in,
                "IOProperties.OUT_DIRECTORY=" + out, "dataset_name=set", "affy_annotation_path=" + annot,
                "execution.bucket_count=3", "execution.buffer_capacity=1000"), StandardCharsets.ISO_8859_1);

        Main.main(new String[] { props.toString() });
        return out;
    }

    /**
     * Writes a Command Console generic data file as GenericDataFileParser reads it, big-endian: a data header with a
     * parent header; group MultiData with a decoy data set before Genotype; a second group. The parser reads
     * sequentially, so the file positions are left 0.
     */
    static void chp(Path p, Object[][] genotypes) throws Exception {
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(Files.newOutputStream(p)))) {
            o.writeByte(59);
            o.writeByte(1);
            o.writeInt(2); // data groups
            o.writeInt(0);
            // The data header is written with one parent header nested inside it.
            header(o, "affymetrix-multi-data-type-analysis", true);
            group(o, "MultiData", 2);
            // The Decoy set comes before Genotype in the same group and uses int, short, ASCII and
            // UTF-16 columns, so a reader cannot take the first set or assume one column layout.
            dataSet(o, "Decoy", new Object[][] { { "Idx", 4, 4 }, { "Val", 2, 2 }, { "Name", 7, 10 }, { "Label", 8, 14 } },
                    new Object[][] { { 1, -2, "xx", "ab" }, { 2, 3, "yyyyy", "cdefg" } });
            dataSet(o, "Genotype", new Object[][] { { "ProbeSetName", 7, 20 }, { "Call", 1, 1 }, { "Confidence", 6, 4 },
                    { "Signal A", 6, 4 }, { "Signal B", 6, 4 }, { "Forced Call", 1, 1 } }, genotypes);
            // A second group also holds a set named Genotype, with a single int column; none of
            // its values appear in the expected outputs.
            group(o, "Other", 1);
            dataSet(o, "Genotype", new Object[][] { { "V", 5, 4 } }, new Object[][] { { 7 } });
        }
    }

    /**
     * Writes the type and id as single-byte strings, then the date and locale as UTF-16 strings.
     * Next come the parameter count and each parameter as a name, a byte length with the raw
     * value, and a type string, then the parent count and the parents.
     */
    static void header(DataOutputStream o, String type, boolean withParent) throws Exception {
        string(o, type);
        string(o, "0000-guid");
        wstring(o, "2014-01-01T00:00:00Z");
        wstring(o, "en-US");
        // Four parameters follow.
        o.writeInt(4);
        wstring(o, "program-name");
        // The value length is in bytes: writeChars writes 2 bytes per char, and the 12 chars of
        // "apt-genotype" make 24.
        o.writeInt(24);
        o.writeChars("apt-genotype");
        wstring(o, "text/plain");
        wstring(o, "cel-count");
        o.writeInt(4);
        o.writeInt(1);
        wstring(o, "text/x-calvin-integer-32");
        wstring(o, "conf-threshold");
        o.writeInt(4);
        o.writeFloat(0.25f);
        wstring(o, "text/x-calvin-float");
        wstring(o, "flag");
        o.writeInt(1);
        o.writeByte(3);
        wstring(o, "text/x-calvin-unsigned-integer-8");
        // The nested header is written with withParent false, so the recursion stops one level
        // down.
        o.writeInt(withParent ? 1 : 0);
        if (withParent) {
            header(o, "affymetrix-calvin-intensity", false);
        }
    }

    static void group(DataOutputStream o, String name, int sets) throws Exception {
        // Two ints left 0, then the number of data sets in the group, then the group name.
        o.writeInt(0);
        o.writeInt(0);
        o.writeInt(sets);
        wstring(o, name);
    }

    /** columns: name, type, size; type 7 (ASCII) and 8 (UTF-16) strings are an int length and a (size - 4) byte field */
    static void dataSet(DataOutputStream o, String name, Object[][] columns, Object[][] rows) throws Exception {
        o.writeInt(0);
        o.writeInt(0);
        wstring(o, name);
        o.writeInt(0); // parameters
        // Each column descriptor is a UTF-16 name, a type byte and an int size.
        o.writeInt(columns.length);
        for (Object[] c : columns) {
            wstring(o, (String) c[0]);
            o.writeByte((Integer) c[1]);
            o.writeInt((Integer) c[2]);
        }
        // The row count comes before the rows, and each row is written column by column using its
        // column's type.
        o.writeInt(rows.length);
        for (Object[] r : rows) {
            for (int i = 0; i < columns.length; i++) {
                // Type codes 1, 2, 4 or 5, and 6 map to writeByte, writeShort, writeInt and
                // writeFloat; any other code throws.
                switch ((Integer) columns[i][1]) {
                    case 1: o.writeByte((Integer) r[i]); break;
                    case 2: o.writeShort((Integer) r[i]); break;
                    case 4: case 5: o.writeInt((Integer) r[i]); break;
                    case 6: o.writeFloat((Float) r[i]); break;
                    case 7:
                        // copyOf pads with zero bytes or cuts to size-4, so every value fills the
                        // same width. For ProbeSetName (size 20), "AX-1" is written as length 4
                        // followed by a 16-byte field ending in 12 zeros.
                        byte[] b = Arrays.copyOf(((String) r[i]).getBytes(StandardCharsets.US_ASCII), (Integer) columns[i][2] - 4);
                        o.writeInt(((String) r[i]).length());
                        o.write(b);
                        break;
                    case 8:
                        o.writeInt(((String) r[i]).length());
                        // The length written is the char count, but the field holds 2 bytes per
                        // char. For Label (size 14) the field is 10 bytes, so "cdefg" fills it
                        // exactly and "ab" gets 6 zero bytes after its 4.
                        o.write(Arrays.copyOf(((String) r[i]).getBytes(StandardCharsets.UTF_16BE), (Integer) columns[i][2] - 4));
                        break;
                    default: throw new IllegalArgumentException();
                }
            }
        }
    }

    static void string(DataOutputStream o, String s) throws Exception {
        // Writes the char count, then writeBytes keeps only the low byte of each char.
        o.writeInt(s.length());
        o.writeBytes(s);
    }

    static void wstring(DataOutputStream o, String s) throws Exception {
        // The length counts chars, not bytes; writeChars writes 2 bytes per char.
        o.writeInt(s.length());
        o.writeChars(s);
    }

    private static String gunzip(Path p) throws Exception {
        try (InputStream is = new GZIPInputStream(Files.newInputStream(p))) {
            // Returns the whole decompressed file as UTF-8 text.
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
