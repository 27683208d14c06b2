/*
 * Loads a set of SNP ids from the path at SNP_SET_PATH into the contract under SNP_SET;
 * MinorAlleleGenotypeRetriever uses that set as its inclusion filter.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import uk.ac.ox.well.t2d.async.parser.ColumnParser;

public class SnpSetLdr extends ColumnParser.SetLdrBlock {
	public static final String SNP_SET_PATH = "SnpInclusionSetPath";
	public static final String SNP_SET      = "SnpInclusionSet";

	public SnpSetLdr() {
		setInputPropertyKey( SNP_SET_PATH );
		setOutputPropertyKey( SNP_SET );
	}
}
