/*
 * Collects a fixed number of bytes, fed one at a time through next, and passes the finished array
 * to the subclass's setField. The buffer starts at no more than 8192 bytes and doubles when
 * needed, up to the declared length. A large declared length is therefore not allocated up front.
 */
package uk.ac.ox.well.t2d.async.bin;

import java.util.Arrays;

public abstract  class ByteArrayHandler extends ByteHandler {
    private static final int INITIAL_CAPACITY = 8192;

    protected byte[] array;

    private int length;

    /**
     * Leaves length at 0 and array at null; setByteLength must be called before any bytes are
     * accepted.
     */
    public ByteArrayHandler(){}

    public ByteArrayHandler( int length ){
        this.length = length;
        this.array = new byte[ Math.min( length, INITIAL_CAPACITY ) ];
    }

    public ByteArrayHandler setByteLength( int length ){
        this.length = length;
        this.array = new byte[ Math.min( length, INITIAL_CAPACITY ) ];
        return this;
    }

    @Override
    public boolean isActive() {
        return index < length;
    }

    @Override
    public boolean next(byte b) throws Exception {

        try {
            if( index >= length )
                throw new ArrayIndexOutOfBoundsException( index );
            if( index >= array.length ) {
                // Growth example: with length 20000 the buffer starts at 8192, grows to 16384,
                // then is capped at 20000, so it is exactly length bytes long when full.
                long grown = Math.max( (long) INITIAL_CAPACITY, array.length * 2L );
                array = Arrays.copyOf( array, (int) Math.min( (long) length, grown ) );
            }
            array[ index ] = b;
            index++;

            if( index < length ) {
                return false;
            }
            else {
                // setField receives the internal array itself. index is not reset here, so reset
                // must be called before the handler is reused.
                setField( array );
                return true;
            }
        }
        catch( ArrayIndexOutOfBoundsException aoobe ){
            throw aoobe;
        }

    }

    public int getLength(){
        return length;
    }

    public abstract void setField( byte[] b )
        throws Exception;
}
