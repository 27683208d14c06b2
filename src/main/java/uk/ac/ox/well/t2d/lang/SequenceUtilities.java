package uk.ac.ox.well.t2d.lang;

/**
 * Utilities for nucleotide sequences.
 */
public class SequenceUtilities {

	/**
	 * Returns the complementary base (A-T, C-G), keeping the case.
	 * Any other character (N, I, D, -) is returned unchanged.
	 * 
	 * @param c a base
	 * @return the complementary base
	 */
	public static char flipChar(char c) {
		switch (c) {
			case 'A': return 'T';
			case 'T': return 'A';
			case 'C': return 'G';
			case 'G': return 'C';
			case 'a': return 't';
			case 't': return 'a';
			case 'c': return 'g';
			case 'g': return 'c';
			default:  return c;
		}
	}
}
