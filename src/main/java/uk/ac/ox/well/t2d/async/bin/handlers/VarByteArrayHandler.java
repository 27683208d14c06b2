/*
 * Parses a length-prefixed byte array: iHandler reads a four-byte big-endian length, then
 * baHandler collects that many bytes and passes them to setBytes.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.ByteArrayHandler;
import uk.ac.ox.well.t2d.async.bin.ByteHandler;

public abstract class VarByteArrayHandler extends ByteHandler {

    IntHandler iHandler = new IntHandler(){
        @Override
        public void setInt(int i)
                throws Exception {
            // A zero length reports an empty array at once and leaves baHandler with length 0, so
            // isActive becomes false.
            if( 0 >= i )
                setBytes( new byte[0] );
            baHandler.setByteLength( i );
        }
    }
    ;

    ByteArrayHandler baHandler = new ByteArrayHandler(){
        @Override
        public void setField(byte[] b)
                throws Exception {
            setBytes( b );
        }
    };

    @Override
    public boolean next(byte b)
            throws Exception {

        if( iHandler.isActive() ){
            iHandler.next( b );
            // Returns false while the length is being read, so a zero-length array finishes only
            // as seen through isActive.
            return false;
        }
        else
            return baHandler.next( b );
    }

    @Override
    public boolean isActive() {
        return iHandler.isActive() || baHandler.isActive();
    }

    public abstract void setBytes( byte[] ba )
            throws Exception ;



}
