/*
 * Decodes the collected bytes as a long in the chosen byte order and passes it to setLong. No byte
 * length is set here, so the caller must call setByteLength.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;

public abstract class LongHandler extends EndianHandlerBase {

    public LongHandler() {
        super();
        this.bigEndian = true;
    }

        @Override
        public void setField(byte[] b)
                throws Exception {

             if( bigEndian )
                setLong( BinaryUtilities.bytesToLongBe( b ) );
            else
                setLong( BinaryUtilities.bytesToLongLe( b ) );
        }


    public abstract void setLong( long l )
        throws Exception ;


}
