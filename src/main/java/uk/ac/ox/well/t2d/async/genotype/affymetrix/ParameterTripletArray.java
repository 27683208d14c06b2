/*
 * Reads a count followed by that many ParameterTriplet records and keeps the completed triplets in
 * completion order. As in the header array, the count callback creates and stacks one initialized
 * ChildHandler per entry. Each child adds itself to parameters when its complete() is called.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;

public class ParameterTripletArray extends CompositeByteHandler {
	public static final Logger LOGGER = LoggerFactory.getLogger(ParameterTripletArray.class);
	
	/**
	 * Declared count from the stream; parameters.size() may be lower until every child has
	 * completed, and toString shows the two side by side.
	 */
	protected int parameterNumber = 0;
	protected List<ParameterTriplet> parameters = new ArrayList<ParameterTriplet>();

	@Override
	public ByteHandler initialize(){
		
		addHandler(new IntHandler(){

			@Override
			public void setInt(int count) throws Exception {
				ParameterTripletArray.this.parameterNumber = count;
				if (0 < ParameterTripletArray.this.parameterNumber) {
					for(int i = 0; i < ParameterTripletArray.this.parameterNumber; i++) {
						ChildHandler ch = new ChildHandler();
						ch.initialize();
						stack.add(0, ch); // Must be added in reverse order as the push order gets reversed
					}
				}
				
			}
			
		}.setLabel("Parameter Array"));
		return super.initialize();
	}

	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("ParameterTripletArray: Length=%s, ActualLength=%s",
				parameterNumber, parameters.size());
		return f.toString();
	}

	
	
	public class ChildHandler extends ParameterTriplet {
		@Override
		public void complete() {
			parameters.add(this);
		}
	}

	public List<ParameterTriplet> getElements() {
		return Collections.unmodifiableList(parameters);
	}


	public int size() {
		return parameters.size();
	}

	public String toParameterDump() {
		// Builds a tab-separated table with a KEY, VALUE, TYPE header line and one line per parsed
		// triplet, using getObject so each value appears decoded by its type.
		StringBuilder sb = new StringBuilder();
		sb.append("KEY\tVALUE\tTYPE\n");
		for (int i = 0; i < parameters.size(); i++){
			ParameterTriplet pt = parameters.get(i);
			sb.append(pt.getName()).append("\t");
			sb.append(pt.getObject()).append("\t");
			sb.append(pt.getType()).append("\n");
		}
		return sb.toString();
	}
}
