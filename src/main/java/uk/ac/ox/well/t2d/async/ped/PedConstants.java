/*
 * File suffixes built from the separator and the extensions, giving ".map" and ".ped" for matching
 * paths.
 */
package uk.ac.ox.well.t2d.async.ped;

public class PedConstants {

	public static final String FILE_COMPONENT_SEPARATOR = ".";
	public static final String MAP_EXTENSION = "map";
	public static final String PED_EXTENSION = "ped";
	public static final String MAP_PATH_SUFFIX = FILE_COMPONENT_SEPARATOR + MAP_EXTENSION;
	public static final String PED_PATH_SUFFIX = FILE_COMPONENT_SEPARATOR + PED_EXTENSION;
	
}
