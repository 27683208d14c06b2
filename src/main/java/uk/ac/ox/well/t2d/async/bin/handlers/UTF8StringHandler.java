/*
 * Sets up the string reader for UTF-16 at two bytes per character.
 */
package uk.ac.ox.well.t2d.async.bin.handlers;

import java.nio.charset.Charset;

public abstract class UTF8StringHandler extends StringHandler{
    public UTF8StringHandler(){
        Charset charSet = Charset.forName( "UTF-16" );
        this.setCharset( charSet ).setCharWidth( 2 );
    }
}
