/*
 * Parses one data set's header and then, if it has rows, its row data, forwarding every decoded
 * row to the GenericDataFileHandler given through setHandler. Handlers run in registration order:
 * two 4-byte positions, the UTF-8 name, the parameter array, the column definitions and a 4-byte
 * row count. When the row count arrives, a row handler is built from the already completed column
 * array and placed on the stack, so the rows are parsed right after the count. Decoded header
 * values are kept in fields exposed by getters.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.Formatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.LongHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.UTF8StringHandler;

public class GenericDataSet extends CompositeByteHandler {
	public static final Logger LOGGER = LoggerFactory.getLogger(GenericDataSet.class);
	private GenericDataGroup group;
	private GenericDataFileHandler handler;
	
	private long firstDataElementPosition;
	private long nextDataSetPosition;
	private String name;
	private ParameterTripletArray parameterArray;
	private ColumnDefinitionTripletArray columnArray;
	/**
	 * Row count read from the last 4-byte field; it is also passed to the row handler as its stop
	 * count.
	 */
	private long rowNumber;
	private GenericDataRowHandler rowHandler;

	public GenericDataSet setHandler(GenericDataFileHandler hndlr) {
		// Must be called before row data is parsed, since every row is passed to this handler;
		// null is refused with NullPointerException, as in setGroup.
		if (null == hndlr) {
			throw new NullPointerException();
		}
		handler = hndlr;
		return this;
	}

	public GenericDataSet setGroup(GenericDataGroup grp) {
		if (null == grp) {
			throw new NullPointerException();
		}
		group = grp;
		return this;
	}

	@Override
	public ByteHandler initialize(){
		
		addHandler(new LongHandler(){

			@Override
			public void setLong(long l) {
				setFirstDataElementPosition(l);
			}
			
		}.setByteLength(4).setLabel("File pos of next data group"));
		
		addHandler(new LongHandler(){

			@Override
			public void setLong(long l) {
				setNextDataSetPosition(l);
			}
			
		}.setByteLength(4).setLabel("File pos of first data set"));
		
		addHandler(new UTF8StringHandler(){

			@Override
			public void setString(String str) throws Exception {
				setName(str);
				
			}
			
		}.setLabel("Data Set Name"));
		
		addHandler(new ParameterTripletArray(){

			@Override
			public void complete() {
				setParameterArray(this);
			}
			
		}.setLabel("Data Set Parameter Array"));
		
		// Its complete() must have stored columnArray before the row count is read, because the
		// row count callback calls columnArray.getElements().
		addHandler(new ColumnDefinitionTripletArray(){

			@Override
			public void complete() {
				setColumnArray(this);
			}
			
		}.setLabel("Data Set Column Array"));
		
		addHandler(new LongHandler(){

			@Override
			public void setLong(long l) {
				setRowNumber(l);
				
				// Instantiate the row handler.
				
				if (0 < rowNumber) {
					InnerGenericDataRowHandler hdlr = new InnerGenericDataRowHandler(columnArray.getElements(), rowNumber);
					hdlr.initialize();
					setRowHandler(hdlr);
					stack.add(0, hdlr); // Must be added in reverse order as the push order gets reversed
				}
			}
			
		}.setByteLength(4).setLabel("Row Number"));
		
		return super.initialize();
	}

	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("GenericDataSet: Name=%s, FirstDataElementPos=%s, NextDataSetPos=%s, ParameterArray=[%s], ColumnArray=[%s], ExpectedRowNumber=%s",
				name, firstDataElementPosition, nextDataSetPosition, parameterArray, columnArray, rowNumber);
	
		return f.toString();
	}
	
	/**
	 * Bridges the generic row handler to the file handler, passing the enclosing data set along
	 * with each row array.
	 */
	public class InnerGenericDataRowHandler extends GenericDataRowHandler {

		public InnerGenericDataRowHandler(
				List<ColumnDefinitionTriplet> columns, long rowNumber) {
			super(columns, rowNumber);
		}

		@Override
		public void handleRow(Object[] row) {
			try {
				handler.handleData(GenericDataSet.this, row);
			}
			catch (NullPointerException npe) {
				System.out.println("Handler is " + handler);
				System.out.println("Row is " + row);
				System.out.println("DataSet is " + GenericDataSet.this);
				throw npe;
			}
		}
		
	}
	
	public GenericDataGroup getGroup() {
		return group;
	}

	public long getFirstDataElementPosition() {
		return firstDataElementPosition;
	}

	public void setFirstDataElementPosition(long firstDataElementPosition) {
		this.firstDataElementPosition = firstDataElementPosition;
	}

	public long getNextDataSetPosition() {
		return nextDataSetPosition;
	}

	public void setNextDataSetPosition(long nextDataSetPosition) {
		this.nextDataSetPosition = nextDataSetPosition;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ParameterTripletArray getParameterArray() {
		return parameterArray;
	}

	public void setParameterArray(ParameterTripletArray parameterArray) {
		this.parameterArray = parameterArray;
	}

	public ColumnDefinitionTripletArray getColumnArray() {
		return columnArray;
	}

	public void setColumnArray(ColumnDefinitionTripletArray columnArray) {
		this.columnArray = columnArray;
	}

	public long getRowNumber() {
		return rowNumber;
	}

	public void setRowNumber(long rowNumber) {
		this.rowNumber = rowNumber;
	}

	public GenericDataRowHandler getRowHandler() {
		return rowHandler;
	}

	public void setRowHandler(GenericDataRowHandler rowLoader) {
		this.rowHandler = rowLoader;
	}

	
	
}
