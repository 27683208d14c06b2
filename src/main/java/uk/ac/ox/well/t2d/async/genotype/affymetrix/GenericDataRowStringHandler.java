/*
 * Replaces the base string handler's two children so that a row string is read as a length
 * followed by a character field of maxLength bytes.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.nio.charset.Charset;

import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.StringHandler;

public abstract class GenericDataRowStringHandler extends StringHandler {

	public GenericDataRowStringHandler(final int maxLength) {
		iHandler = new IntHandler(){

			@Override
			public void setInt(int i) throws Exception {
				if (0 >= i) {
					setString("");
				}
				chHandler.setByteLength(maxLength);
				// The char array handler turns this count into bytes, so under the UTF-16 subclass
				// a length of 5 decodes 10 bytes.
				chHandler.setCharLength(i);				
			}
			
		};
		chHandler = new GenericDataRowCharArrayHandler() {
			@Override
			public void setChars(String str) throws Exception {
				setString(str);
			}
		};
	}
	

    public abstract static class GenericDataRowUtf8StringHandler extends GenericDataRowStringHandler {

    	public GenericDataRowUtf8StringHandler(int ml) {
			super(ml);
	        Charset charSet  = Charset.forName("UTF-16");
		    setCharset(charSet).setCharWidth(2);
		}
    	
    }
}
