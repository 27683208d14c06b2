/*
 * Reads a count followed by that many GenericDataHeader records, and collects the parsed headers
 * in a list. The count handler is the only handler registered up front. When it delivers the
 * count, it creates, initializes and stacks one ChildHandler per entry. Each child appends itself
 * to parents when its complete() is called, so parents grows in completion order.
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

public class GenericDataHeaderArray extends CompositeByteHandler {
	public static final Logger LOGGER = LoggerFactory.getLogger(GenericDataHeaderArray.class);
	protected int parentCount = 0;
	protected List<GenericDataHeader> parents = new ArrayList<GenericDataHeader>();

	@Override
	public ByteHandler initialize(){
		
		addHandler(new IntHandler(){

			@Override
			public void setInt(int count) throws Exception {
				GenericDataHeaderArray.this.parentCount = count;
				// A zero or negative count creates no children, so parents stays empty while
				// parentCount keeps the raw value.
				if (0 < GenericDataHeaderArray.this.parentCount) {
					for(int i = 0; i < GenericDataHeaderArray.this.parentCount; i++) {
						ChildHandler ch = new ChildHandler();
						ch.initialize();
						stack.add(0, ch); // Must be added in reverse order as the push order gets reversed
					}
				}
				
			}
			
		}.setLabel("Parent Header Array"));
		return super.initialize();
	}

	@Override
	public String toString() {
		Formatter f = new Formatter();
		f.format("ParentGenericDataHeaders: Length=%s, ActualLength=%s",
				parentCount, parents.size());
		return f.toString();
	}

	public List<GenericDataHeader> getElements() {
		return Collections.unmodifiableList(parents);
	}

	
	/**
	 * This is an inner class so complete() can reach the enclosing parents list; getElements and
	 * size count only children that have completed.
	 */
	public class ChildHandler extends GenericDataHeader {
		@Override
		public void complete() {
			parents.add(this);
		}
	}


	public int size() {
		return parents.size();
	}
}
