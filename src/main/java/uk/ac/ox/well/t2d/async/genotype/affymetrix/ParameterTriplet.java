/*
 * Holds one named, typed parameter read as a UTF-8 name, a variable-length byte value and a UTF-8
 * type string, in that order. The raw value bytes are kept as read and are only interpreted when
 * getObject is called. getObject dispatches on the type string to a string, integer or float
 * conversion.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;
import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.UTF8StringHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.VarByteArrayHandler;

public abstract class ParameterTriplet extends CompositeByteHandler {
	public static final Logger LOGGER = LoggerFactory.getLogger(ParameterTriplet.class);
	

	public static final Charset UTF_16_CHARSET = Charset.forName("UTF-16");
	
	
	private String name;
	private byte[] value;
	private String type;

	@Override
	public ByteHandler initialize(){
		
		addHandler(new UTF8StringHandler(){

			@Override
			public void setString(String str) throws Exception {
				setName(str);
			}
			
		}.setLabel("ParameterTriplet: Name"));
		
		addHandler(new VarByteArrayHandler() {

			@Override
			public void setBytes(byte[] ba) throws Exception {
				setValue(ba);
			}
			
		}.setLabel("ParameterTriplet: Value"));
		
		addHandler(new UTF8StringHandler(){

			@Override
			public void setString(String str) throws Exception {
				setType(str);
			}
			
		}.setLabel("ParameterTriplet: Type"));
		return super.initialize();
	}

	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("ParameterTriplet: Name=%s, Value=%s, Type=%s",
				getName(), this.getObject(), getType());
		return f.toString();
	}

	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte[] getValue() {
		return value;
	}

	public void setValue(byte[] value) {
		this.value = value;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	
	public Object getObject(){
	
		// Dispatch based on type
		switch (type) {
		case "text/plain":
			 return new String(value, UTF_16_CHARSET);
			 
		case "text/x-calvin-integer-32" :
			return toInteger();
			
		case "text/x-calvin-float":
			return toFloat();
		
		case "text/x-calvin-unsigned-integer-8":
			return toInteger8();
			
		default:
			// Unknown types are decoded with the platform default charset, unlike text/plain,
			// which uses UTF-16.
			return new String(value);
		}
	}
	
	public Object toInteger() {
		// Arrays.copyOf truncates longer values to 4 bytes and pads shorter ones with zero bytes
		// at the end, so a 2-byte value becomes 4 bytes ending in two zeros before conversion.
		byte[] ba = Arrays.copyOf(value, 4);
		return BinaryUtilities.bytesToLongBe(ba);
	}

	public Object toInteger8() {
		byte[] ba = Arrays.copyOf(value, 1);
		return BinaryUtilities.bytesToLongBe(ba);
	}

	public Object toFloat() {
		byte[] ba = Arrays.copyOf(value, 4);
		return BinaryUtilities.bytesToFloatBe(ba);
	}
}
