package uk.ac.ox.well.t2d.async.parser;

/**
 * status for holding the payload content completeness
 */
public enum PayloadStatus
{
    /** The payload contains complete data. */
    Complete, 

    /** The payload needs further production. */
    Incomplete
}
