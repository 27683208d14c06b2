/*
 * Holds shared property keys and file suffixes for genotype loading. Current and legacy suffixes
 * are kept side by side. orderValueOf reads a contract value and turns it into a
 * BedConstants.Order, giving null when none can be made.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ped.BedConstants;

/**
 * Property constants for Genotype Loading
 */
public class GenotypeProperties {
	public static final String MATRIX_TYPE_COMPONENT = "GenotypeProperties.MatrixTypeComponent";
	
	/**
	 * Suffixes name the input files that sit beside a common stem; the LEGACY_ set gives the older
	 * names.
	 */
	public static final String REMAP_SUFFIX = "remap";
	
	public static final String SNP_SUFFIX = "marker";
	public static final String IND_SUFFIX = "indiv";
	
	public static final String ALLELE_SUFFIX = "allele";
	
	public static final String RAW_XY_SUFFIX = "raw_xy";
	public static final String NORMALIZED_XY_SUFFIX = "xy";
	public static final String LOG_R_SUFFIX = "logr";
	
	public static final String LEGACY_SNP_SUFFIX = "snp";
	public static final String LEGACY_IND_SUFFIX = "sample";
	public static final String LEGACY_NORMALIZED_XY_SUFFIX = "nor";
	
	public static final String INPUT_ORDER_KEY = "gt_input_order";
	public static final String OUTPUT_ORDER_KEY = "gt_output_order";
	
	/**
	 * Retrieves the {@link BedConstants.Order} at the {@link Contract} key 
	 * 
	 * @param c
	 * @param key
	 * @return
	 */
	public static BedConstants.Order orderValueOf(Contract c, String key) {
		Object value = c.get(key);
		// A missing key gives null rather than an error.
		if (null == value) {
			return null;
		}
		
		try {
			// Enum.valueOf needs the exact, case-sensitive constant name from the value's
			// toString.
			return BedConstants.Order.valueOf(value.toString());
		}
		catch (IllegalArgumentException iae) {
			// Not a valid Snp Call Order
		}
		
		// Reached only for an unrecognised name, so callers get null for both a missing and an
		// invalid value.
		return null;
	}
}
