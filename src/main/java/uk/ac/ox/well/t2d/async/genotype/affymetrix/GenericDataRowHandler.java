/*
 * Decodes table rows with one value per column and hands each finished row to handleRow. The
 * constructor turns each column definition into a typed child handler. Those children share
 * currentArray and currentColumn with the enclosing row: each writes its decoded value at
 * currentColumn and then advances it, so handlerList order must match column order. After every
 * row the handler resets itself so the same children parse the next row, until rowNumber rows have
 * been seen.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.FloatHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.LongHandler;

public abstract class GenericDataRowHandler extends CompositeByteHandler {
	protected List<ByteHandler> handlerList = new ArrayList<ByteHandler>();
	/**
	 * Expected number of rows; next returns true only once currentRow reaches it.
	 */
	protected long rowNumber;
	
	protected Object[] currentArray;
	protected int currentColumn;

	protected int currentRow;

	
	
	
	public GenericDataRowHandler(List<ColumnDefinitionTriplet> columns, long rowNumber) {
		this.rowNumber = rowNumber;
		// Load the column handlers
		addColumns(columns);
	}

	@Override
	public ByteHandler initialize(){
		
		stack.addAll(handlerList); // back to front, but it just works
		currentColumn = 0;
		return super.initialize();
	}

	@Override
	public ByteHandler reset(){
		for (ByteHandler bh : handlerList) {
			bh.reset();
		}
		stack.clear();
		stack.addAll(handlerList); // back to front, but it just works
		Collections.reverse(stack);
		currentArray = null;
		currentColumn = 0;
		return super.reset();
	}

	@Override
	public boolean next(byte b) throws Exception {

		// The row array is allocated lazily on the first byte of each row and sized to the column
		// count, because reset() nulls it after every row.
		if (null == currentArray) {
			this.currentArray = new Object[handlerList.size()];
		}
		boolean rv = super.next(b);
		if (rv) {
			handleRow(currentArray);
			currentRow ++;
			
			// reset() also discards the current row array
			reset();
			// With rowNumber 3, rows 1 and 2 return false so parsing continues, and row 3 returns
			// true; a rowNumber of 0 or less returns true after the first row.
			return rowNumber <= currentRow; 
		}
		else {
			return false;
		}
		
	}
	
	public abstract void handleRow(Object[] row);
	
	
	final public void addColumns(List<ColumnDefinitionTriplet> columns) {
		for(ColumnDefinitionTriplet cdf : columns) {
			addColumn(cdf);
		}
	}
	
	final public void addColumn(ColumnDefinitionTriplet column) {
		ByteHandler bah = null;
		// Type codes 0 to 4 are read as Integer from 1, 2 or 4 bytes, 5 as a Long from 4 bytes, 6
		// as a 4-byte Float, and 7 and 8 as strings sized from the column definition.
		switch (column.getType()) {
		case 0: // Int8
			bah = new IntColHandler().setByteLength(1);
			break;
		case 1: // UInt8
			bah = new IntColHandler().setByteLength(1);
			break;
		case 2: // Int16
			bah = new IntColHandler().setByteLength(2);
			break;
		case 3: // UInt16
			bah = new IntColHandler().setByteLength(2);
			break;
		case 4: // Int32
			bah = new IntColHandler().setByteLength(4);
			break;
		case 5: // UInt32
			bah = new LongColHandler().setByteLength(4);
			break;
		case 6: // Float
			bah = new FloatColHandler().setByteLength(4);
			break;
		case 7: // ASCII
			bah = new StringColHandler(column.getSize());
			break;
		case 8: // UTF16
			bah = new UTF8StringColHandler(column.getSize());
			break;
		default:
			break;
		}
		handlerList.add(bah);
	}
	
	public class IntColHandler extends IntHandler {
		@Override
		public boolean next(byte b) throws Exception {
			return super.next(b);
		}

		@Override
		public void setInt(int i) throws Exception {
			currentArray[currentColumn] = new Integer(i);
			currentColumn++;
			
		}
	}
	
	public class LongColHandler extends LongHandler {
		@Override
		public void setLong(long l) throws Exception {
			currentArray[currentColumn] = new Long(l);
			currentColumn++;
			
		}
	}
	
	public class FloatColHandler extends FloatHandler {
		@Override
		public boolean next(byte b) throws Exception {
			return super.next(b);
		}

		@Override
		public void setFloat(float f) throws Exception {
			currentArray[currentColumn] = new Float(f);
			currentColumn++;
			
		}
	}
	
	public class StringColHandler extends GenericDataRowStringHandler {

		public StringColHandler(int maxLength) {
			// The column size less 4 becomes the maximum character byte length, so a size of 20
			// leaves 16 bytes.
			super(maxLength - 4);
		}

		@Override
		public boolean next(byte b) throws Exception {
			return super.next(b);
		}

		@Override
		public void setString(String str) throws Exception {
			currentArray[currentColumn] = str;
			currentColumn++;
			
		}
	}
	
	public class UTF8StringColHandler extends GenericDataRowStringHandler.GenericDataRowUtf8StringHandler {

		public UTF8StringColHandler(int maxLength) {
			super(maxLength - 4);
		}

		@Override
		public void setString(String str) throws Exception {
			currentArray[currentColumn] = str;
			currentColumn++;
			
		}
	}
}
