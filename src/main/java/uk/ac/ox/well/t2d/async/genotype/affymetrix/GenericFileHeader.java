/*
 * Checks and reads the fixed file header, in this order: a 1-byte magic number, a 1-byte version,
 * a 4-byte data group count and a 4-byte position of the first data group. A wrong magic number
 * throws CommandConsoleFormatException, while a wrong version only logs a warning and parsing goes
 * on.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.LongHandler;

public class GenericFileHeader extends CompositeByteHandler {
	public static final Logger LOGGER = LoggerFactory.getLogger(GenericFileHeader.class);
	

	public static final int MAGIC_NUMBER = 59;
	public static final int VERSION_NUMBER = 1;
	

	
	/**
	 * These are boxed so they stay null until their fields are read, and they print as null in
	 * toString before then.
	 */
	protected Integer dataGroupNumber;
	protected Long firstDataGroupPosition;

	@Override
	public ByteHandler initialize(){
		
		// Magic Number
		addHandler(new IntHandler(){

			@Override
			public void setInt(int i) throws Exception {
				// The check runs on the very first byte, so a file with a different first byte is
				// rejected before any other field is stored.
				if (MAGIC_NUMBER != i) {
					throw new CommandConsoleFormatException("Expecting the Magic Number (1st pos) to be " + MAGIC_NUMBER + ". Found: " + i);
					
				}
				
			}
			
		}.setByteLength(1).setLabel("Magic Number"));
		
		
		// Version Number
		addHandler(new IntHandler(){

			@Override
			public void setInt(int i) throws Exception {
				if (VERSION_NUMBER != i) {
					LOGGER.warn("Expecting the version number (2nd pos) to be " + VERSION_NUMBER + " . Found: " + i);
					
				}
			}
			
		}.setByteLength(1).setLabel("Version Number"));
		
		// Data Group no
		addHandler(new IntHandler(){

			@Override
			public void setInt(int i) {
				GenericFileHeader.this.dataGroupNumber = i;
			}
			
		}.setByteLength(4).setLabel("No. Of Data Groups"));
		
		// File Pointer of First data group
		addHandler(new LongHandler(){

			@Override
			public void setLong(long l) {
				GenericFileHeader.this.firstDataGroupPosition = l;
			}
			
		}.setByteLength(4).setLabel("File pos of first data group"));

		return super.initialize();
	}

	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("CommandConsoleHeader: DataGroupNo=%s, FirstDataGroupPosition=%s",
				 dataGroupNumber , firstDataGroupPosition);
		return f.toString();
	}
	

}
