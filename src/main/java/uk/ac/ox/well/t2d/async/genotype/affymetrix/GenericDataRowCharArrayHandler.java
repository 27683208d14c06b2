package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import uk.ac.ox.well.t2d.async.bin.handlers.CharArrayHandler;

/**
 * Used as the character child of GenericDataRowStringHandler.
 */
public abstract class GenericDataRowCharArrayHandler extends CharArrayHandler {

	int charLength;

	// Stores the length in bytes: the number of chars times the char width
	@Override
	public CharArrayHandler setCharLength(int length) {
		charLength = charWidth * length;
		return this;
	}

	@Override
	public void setField(byte[] bytes) throws Exception {		
		// Only the first charLength bytes are decoded; for example, 3 chars at width 2 gives 6
		// bytes. Any further bytes in the fixed-size field are read but ignored.
		String str = new String(bytes, 0, charLength, cs); 
		setChars(str);
	}
}
