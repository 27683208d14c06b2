package uk.ac.ox.well.t2d.async.genotype.affymetrix;

/**
 * This callback is handed from GenericDataFileParser to each data group it reads.
 */
public interface GenericDataFileHandler
{
    /**
     * @param dataSet
     * @param values
     */
    void handleData(GenericDataSet dataSet, Object[] values);
}
