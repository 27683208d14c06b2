/*
 * Contract for a row object that is filled one cell at a time and checked once its line is
 * complete.
 */
package uk.ac.ox.well.t2d.async.ped;

public interface TableEntry {
    void set(long lineNumber, long columnNumber, String value) throws Exception;

    void validate() throws Exception;
}
