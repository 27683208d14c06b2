/*
 * Adds a byte-order flag, big-endian by default, that IntHandler and LongHandler check when
 * decoding.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.ByteArrayHandler;

public abstract class EndianHandlerBase extends ByteArrayHandler {

    boolean bigEndian = true;

    public EndianHandlerBase() {
        super();
    }

    public EndianHandlerBase setBigEndian( boolean tf ){
        bigEndian = tf;
        return this;
    }

}
