/*
 * Checked exception raised for malformed VCF input, built with a message, a cause or neither.
 */
package uk.ac.ox.well.t2d.async.vcf;

public class VcfException extends Exception {

    public VcfException() {
    }

    public VcfException(String msg) {
        super(msg);
    }

    public VcfException(Throwable t) {
        super(t);
    }
}
