/*
 * Parses a length-prefixed string: a four-byte big-endian character count, then that many
 * characters decoded by chHandler. The result goes to setString. Bytes go to iHandler until the
 * count is read, and after that to chHandler.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import java.nio.charset.Charset;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;

public abstract class StringHandler extends ByteHandler {

    protected IntHandler iHandler = new IntHandler(){
        @Override
        public void setInt(int i)
                throws Exception {

            // A zero or negative count reports an empty string at once. The char length is then
            // set to 0, so chHandler stays inactive and isActive becomes false.
            if( 0 >= i )
                setString("");
            chHandler.setCharLength( Math.max( 0, i ) );
        }
    };

    protected CharArrayHandler chHandler = new CharArrayHandler(){
        @Override
        public void setChars(String str)
                throws Exception {
            setString(str);
        }
    };

    public StringHandler(){}

    public StringHandler setCharset( final Charset charset ){
        chHandler.setCharset( charset );
        return this;
    }

    public StringHandler setCharWidth( final int i ){
        chHandler.setCharWidth( i );
        return this;
    }


    @Override
    public ByteHandler reset() {
        iHandler.reset();
        chHandler.reset();
        // Also resets both child handlers, so the next string starts with a new count.
        return super.reset();
    }

    @Override
    public boolean next(byte b)
            throws Exception {
        if( iHandler.isActive() ){
            iHandler.next( b );
            // Returns false even after the last count byte, because the string is not yet known.
            // For an empty string the caller must check isActive to see that it has finished.
            return false;
        }
        else
            return chHandler.next( b );
    }

    @Override
    public boolean isActive() {
        return iHandler.isActive() || chHandler.isActive();
    }

    public abstract void setString( String text )
        throws Exception;
}
