/*
 * Shared character constants for the CSV code: a NUL placeholder, carriage return and line feed.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

public class CsvConstants {

    public static final char NUL = '\000';
    public static final char CR = '\r';
    public static final char LF = '\n';
}
