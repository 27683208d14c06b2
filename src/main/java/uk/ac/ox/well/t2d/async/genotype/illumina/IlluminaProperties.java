/*
 * String constants naming the properties that hold annotation file paths and the annotation list
 * and map.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

public class IlluminaProperties {
  public static final String ANNOTATION_PATH = "illumina_annotation_path";
  
  public static final String CONCISE_ANNOTATION_PATH = "concise_annotation_path";
  
  public static final String ANNOTATION_LIST = "illumina_annotation_list";
  
  public static final String ANNOTATION_MAP = "illumina_annotation_map";
}
