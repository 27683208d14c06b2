package uk.ac.ox.well.t2d.async.genotype.clusterplot;

/**
 * Exact test of Hardy-Weinberg Equilibrium for a biallelic marker,
 * as described by Wigginton, Cutler &amp; Abecasis (2005), Am J Hum Genet 76:887-893.
 */
public class HardyWeinbergCalculation {

	/**
	 * Two-sided exact test p-value. Given the allele counts, the probability of
	 * each possible heterozygote count is computed; the p-value is twice the
	 * smaller tail (heterozygote counts at or below, or at or above, the one
	 * observed), capped at 1. The two homozygote counts may be given in either order.
	 * 
	 * @param obsHom1 count of one homozygote
	 * @param obsHet count of heterozygotes
	 * @param obsHom2 count of the other homozygote
	 * @return the p-value, in [0,1]; 1 if there are no genotypes
	 */
	public static double hwCalculate(int obsHom1, int obsHet, int obsHom2) {
		if (obsHom1 < 0 || obsHet < 0 || obsHom2 < 0) {
			throw new IllegalArgumentException("Negative genotype count");
		}
		
		int n = obsHom1 + obsHet + obsHom2;
		if (0 == n) {
			return 1d;
		}
		
		int rare = 2 * Math.min(obsHom1, obsHom2) + obsHet;
		
		// Relative probabilities of each heterozygote count (same parity as rare),
		// from the most likely count outwards
		double[] probs = new double[rare + 1];
		int mid = (int) ((long) rare * (2L * n - rare) / (2L * n));
		if ((mid & 1) != (rare & 1)) {
			mid++;
		}
		probs[mid] = 1d;
		double sum = 1d;
		
		double homR = (rare - mid) / 2;
		double homC = n - mid - homR;
		for (int het = mid; het > 1; het -= 2) {
			probs[het - 2] = probs[het] * het * (het - 1d) / (4d * (homR + 1d) * (homC + 1d));
			sum += probs[het - 2];
			homR++;
			homC++;
		}
		
		homR = (rare - mid) / 2;
		homC = n - mid - homR;
		for (int het = mid; het + 2 <= rare; het += 2) {
			probs[het + 2] = probs[het] * 4d * homR * homC / ((het + 2d) * (het + 1d));
			sum += probs[het + 2];
			homR--;
			homC--;
		}
		
		// Two-sided: twice the smaller tail, each tail including the observed count
		double lower = 0d;
		double upper = 0d;
		for (int het = rare & 1; het <= rare; het += 2) {
			if (het <= obsHet) {
				lower += probs[het];
			}
			if (het >= obsHet) {
				upper += probs[het];
			}
		}
		
		return Math.min(1d, 2d * Math.min(lower, upper) / sum);
	}
}
