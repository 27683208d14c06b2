/*
 * Decodes the collected bytes as a big-endian float and passes it to setFloat. The caller must set
 * the byte length, which needs to be at least four.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;
import uk.ac.ox.well.t2d.async.bin.ByteArrayHandler;

public abstract  class FloatHandler extends ByteArrayHandler{

    @Override
    public void setField(byte[] b)
            throws Exception {
        float f = BinaryUtilities.bytesToFloatBe( b );
        setFloat( f );
    }

    public abstract void setFloat( float f )
            throws Exception;

}
