/*
 * Reads a fixed number of characters as bytes and decodes them with the configured charset. The
 * default is US-ASCII with one byte per character.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import java.nio.charset.Charset;

import uk.ac.ox.well.t2d.async.bin.ByteArrayHandler;

public abstract class CharArrayHandler extends ByteArrayHandler {
    protected Charset cs = Charset.forName( "US-ASCII" );
    protected int charWidth = 1;

    public CharArrayHandler setCharset( final Charset charset ) {
        this.cs = charset;
        return this;
    }

    public CharArrayHandler setCharWidth( final int i ) {
        charWidth = i;
    return this;
    }

    /**
     * The byte length is charWidth times the count, so set the width first; for example, width 2
     * and 5 characters reads 10 bytes.
     */
    public CharArrayHandler setCharLength( final int i ){
        setByteLength( charWidth * i );
        return this;
    }

    @Override
    public void setField(byte[] b) throws Exception {
        // Decodes the whole collected array at once; bytes that the charset cannot map become
        // replacement characters rather than throwing.
        String str = new String( b, cs );
        setChars( str );
    }

    public abstract void setChars( String chars )
        throws Exception;


}
