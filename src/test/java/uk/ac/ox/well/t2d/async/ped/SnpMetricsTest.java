/*
 * Checks that merging SNP metrics adds the counts of a record whose alleles are the same but
 * reversed. It also checks that a record with other alleles is rejected without changing the
 * counts.
 */
package uk.ac.ox.well.t2d.async.ped;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SnpMetricsTest {
    @Test
    public void mergeSwapsReversedAllelesAndRefusesOthers() throws Exception {
        SnpMetrics sm = metrics("A", "G", "1", "1", "2", "1");
        sm.merge(metrics("G", "A", "10", "2", "1", "0"));
        // The G/A record's HOM1 and HOM2 swap before adding: HOM1 1+1=2, HET 1+2=3, HOM2 2+10=12,
        // NC 1+0=1.
        assertEquals("2 3 12 1", counts(sm));

        try {
            sm.merge(metrics("A", "T", "1", "1", "1", "1"));
            fail("merged incompatible alleles");
        } catch (SnpMetrics.IncompatibleAlleleException expected) {
        }
        // The rejected merge leaves the earlier totals.
        assertEquals("2 3 12 1", counts(sm));
    }

    private static String counts(SnpMetrics sm) {
        return sm.getHom1() + " " + sm.getHet() + " " + sm.getHom2() + " " + sm.getNc();
    }

    /**
     * Builds a record from a column-name map, the way a metrics file row would supply it.
     */
    private static SnpMetrics metrics(String a1, String a2, String hom1, String het, String hom2, String nc) {
        Map<String, String> m = new HashMap<>();
        m.put("CHR", "1");
        m.put("SNPID", "rs1");
        m.put("DIST", "0");
        m.put("POS", "100");
        m.put("A1", a1);
        m.put("A2", a2);
        m.put("HOM1", hom1);
        m.put("HET", het);
        m.put("HOM2", hom2);
        m.put("NC", nc);
        SnpMetrics sm = new SnpMetrics();
        sm.set(m);
        return sm;
    }
}
