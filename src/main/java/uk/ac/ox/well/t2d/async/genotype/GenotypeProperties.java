package uk.ac.ox.well.t2d.async.genotype;

/**
 * Common to all IGenotype classes 
 *
 */
public class GenotypeProperties
{
    /**
     * The property key valid for all IGenotype files
     */
    public static final String DATASET_NAME_KEY = "dataset_name";
}
