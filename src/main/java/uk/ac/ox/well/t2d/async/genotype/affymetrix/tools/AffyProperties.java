package uk.ac.ox.well.t2d.async.genotype.affymetrix.tools;

/**
 * This class contains constants for keys into the property store.
 *
 */
public class AffyProperties
{
	
	/**
	 * The DataSet name.
	 */
	public static final String AFFY_DATASET_NAME = "AffyProperties.AFFY_DATASET_NAME" ;
	
	/**
	 * The DataGroup name.
	 */
	public static final String AFFY_DATAGROUP_NAME = "AffyProperties.AFFY_DATAGROUP_NAME" ;

}
