/*
 * Adds each byte to a buffer as a character until a zero byte arrives. It then passes the text to
 * setField and clears the buffer for the next string. Each byte is cast straight to char. Whether
 * the handler wants more bytes is left to the subclass's isFlagSet, and index is not advanced.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;

public abstract class ZeroTerminatedHandler extends ByteHandler {

    StringBuilder sb = new StringBuilder();

    public ZeroTerminatedHandler(){}

    @Override
    public boolean next(byte b){

        if( 0 == b ){
            setField( sb.toString() );
            sb.setLength( 0 );
            return true;
        }
        else {
            char c = (char) b;
            sb.append( c );

            return false;
        }

    }

    @Override
    public boolean isActive() {
        return isFlagSet();
    }

    public abstract boolean isFlagSet();

    public abstract void setField( String text );

}
