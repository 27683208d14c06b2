/*
 * Checked exception used when gzip data is incomplete or fails validation.
 */
package uk.ac.ox.well.t2d.async.gzip;

public class GzipException extends Exception {
	public GzipException(){}
	public GzipException(String msg) {
		super(msg);
	}
}
