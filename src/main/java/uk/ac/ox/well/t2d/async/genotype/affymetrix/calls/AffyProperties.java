/*
 * Holds the contract keys for the annotation path, the parsed list and the probe-keyed map, plus a
 * check for a first cell that starts with '#'.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix.calls;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

public class AffyProperties {
	public static final String ANNOTATION_PATH = "affy_annotation_path";
	
	public static final String ANNOTATION_LIST = "affy_annotation_list";
	
	public static final String ANNOTATION_MAP  = "affy_annotation_map";
	
	public static boolean isCommentPrefix( CharArraySequence cas ) {
		if( cas.length() < 1 ) return false;
		
		return cas.charAt(0) == '#';
	}
}
