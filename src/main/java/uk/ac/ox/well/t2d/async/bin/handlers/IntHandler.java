/*
 * Reads exactly four bytes and passes them to setInt as an int in the chosen byte order.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;

public abstract class IntHandler extends EndianHandlerBase {

    public IntHandler() {
        super();
        setByteLength( 4 );

     }

    @Override
    public void setField(byte[] b)
            throws Exception {

        if( bigEndian )
            setInt( (int) BinaryUtilities.bytesToLongBe( b ) );
        else
            setInt( (int) BinaryUtilities.bytesToLongLe( b ) );
    }


    public abstract void setInt( int i )
        throws Exception ;


}
