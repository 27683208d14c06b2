/*
 * Shared bed parsing constants: the two header bytes checked by BedParsingContext, the major-order
 * flag, the four genotype calls and context property keys.
 */
package uk.ac.ox.well.t2d.async.ped;

public class BedConstants {
	
	public static enum Order { SNP_MAJOR, IND_MAJOR };
	public static enum Call { HOM1, HET, HOM2, NC };
	
	public static final byte MAGIC_NUMBER_ONE = (byte) 0x6c;
	public static final byte MAGIC_NUMBER_TWO = (byte) 0x1b;
	
	// parsing context properties
	public static final String OUT_FAM_LIST = "BedConstants.OutFamList";
	public static final String OUT_BIM_LIST = "BedConstants.OutBimList";
}
