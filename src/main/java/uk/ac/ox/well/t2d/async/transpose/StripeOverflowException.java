/*
 * Unchecked exception thrown when a Striper runs out of buffer space.
 */
package uk.ac.ox.well.t2d.async.transpose;

public class StripeOverflowException extends RuntimeException {

	StripeOverflowException() {
		super();
	}
	
	StripeOverflowException(String msg) {
		super(msg);
	}
}
