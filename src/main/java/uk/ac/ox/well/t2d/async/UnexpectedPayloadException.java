/*
 * Unchecked exception for a payload of the wrong kind. Its constructors mirror those of
 * RuntimeException, taking an optional message and cause.
 */
package uk.ac.ox.well.t2d.async;

public class UnexpectedPayloadException extends RuntimeException {
    public UnexpectedPayloadException() {
        super();
    }
    public UnexpectedPayloadException( String msg ) {
        super(msg);
    }
    public UnexpectedPayloadException( String msg, Throwable thrw ) {
        super( msg, thrw );
    }

}
