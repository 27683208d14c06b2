package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * hwCalculate takes the two homozygote counts on the outside and the heterozygote count in the
 * middle.
 */
public class HardyWeinbergCalculationTest {

    /**
     * P(het = k) = n! 2^k nA! nB! / (nAA! k! nBB! (2n)!); p = 2 * smaller tail, at most 1.
     */
    @Test
    public void exactTwoSidedPValues() {
        // n=6, nA=nB=6: k=0,2,4,6 weigh 20,360,480,64 of 924
        assertEquals(40d / 924, HardyWeinbergCalculation.hwCalculate(3, 0, 3), 1e-15);
        // Observed k=6 is the top of the range, so its tail is 64 alone and the p-value is 2 ×
        // 64/924.
        assertEquals(128d / 924, HardyWeinbergCalculation.hwCalculate(0, 6, 0), 1e-15);
        // n=3, nA=4, nB=2: k=0,2 weigh 3,12 of 15; homozygotes in either order
        assertEquals(6d / 15, HardyWeinbergCalculation.hwCalculate(2, 0, 1), 1e-15);
        assertEquals(6d / 15, HardyWeinbergCalculation.hwCalculate(1, 0, 2), 1e-15);
        // n=20, nA=nB=20: k=0 weighs C(20,10)/C(40,20) = 323/240990435
        assertEquals(646d / 240990435, HardyWeinbergCalculation.hwCalculate(10, 0, 10), 1e-18);
        // n=10, nA=nB=10: k=10 weighs 2^10/C(20,10) = 1024/184756
        assertEquals(2048d / 184756, HardyWeinbergCalculation.hwCalculate(0, 10, 0), 1e-15);
        // capped at 1; a single possible het count; no genotypes
        assertEquals(1d, HardyWeinbergCalculation.hwCalculate(25, 50, 25), 0d);
        // Here n=5, nA=4, nB=6: k=0,2,4 weigh 1,12,8 of 21. The lower tail up to k=2 is 13/21, and
        // doubling it passes 1.
        assertEquals(1d, HardyWeinbergCalculation.hwCalculate(1, 2, 2), 0d);
        // nA=1 allows only k=1, so one tail holds the whole mass.
        assertEquals(1d, HardyWeinbergCalculation.hwCalculate(0, 1, 5), 0d);
        assertEquals(1d, HardyWeinbergCalculation.hwCalculate(1, 0, 0), 0d);
        // An empty sample also yields 1.
        assertEquals(1d, HardyWeinbergCalculation.hwCalculate(0, 0, 0), 0d);
    }
}
