package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Formatter;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Stack;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;

/** Cache table for the transposition process */
public class Striper implements SimpleCellHandler {
	
	private boolean isInitialized = false;
	private int stripeMax;
	private int buffMax;
	private int buffSize;
	private int colPerStripe;
	
	
	/**
	 * stripes.get(i) holds columns i * colPerStripe up to (i + 1) * colPerStripe - 1, each stripe
	 * stacking buffers in the order they filled. allBuffers keeps every buffer ever made across
	 * reset(); availBuffers holds cleared ones ready to reuse.
	 */
	Stack<Stack<MultiColumnBuffer>> stripes = new Stack<Stack<MultiColumnBuffer>>();
	LinkedHashSet<MultiColumnBuffer> allBuffers = new LinkedHashSet<MultiColumnBuffer>();
	Stack<MultiColumnBuffer> availBuffers = new Stack<MultiColumnBuffer>();
	
	public Striper() {
		stripeMax = 12;
		// buffMax is derived from stripeMax only here; setStripeMax leaves it unchanged. The
		// defaults give 12 stripes and 144 buffers of 1,000,000 chars with 1000 columns, so 1000
		// chars per column per buffer.
		buffMax = stripeMax*stripeMax;
		buffSize = 1000000;
		colPerStripe = 1000;
	}
	
	public void initialize() {
		reset();
	}
	
	/** Reset this object, so that it is ready for a new parse. */
	public void reset() {
		isInitialized = true;
		stripes.clear();
		// Cleared first so that addAll does not list a buffer twice.
		availBuffers.clear();
		clearBuffers(allBuffers);
		availBuffers.addAll(allBuffers);
		// stripeMax takes effect here. New buffSize or colPerStripe values only affect buffers
		// created later.
		for(int i=0; i<stripeMax; i++) {
			stripes.push(new Stack<MultiColumnBuffer>());
		}
	}
	
	public int getColumnCount() {
		int i=0;
		for(Stack<MultiColumnBuffer> stripe : stripes) {
			if(!stripe.isEmpty()) {
				// Counts columns from each stripe's first buffer only.
				MultiColumnBuffer mce = stripe.get(0);
				i+= mce.getColumnCount();
			}
		}
		return i;
	}
	
	/**
	 * Columns summed over every buffer, the same total StripeIterator counts as blocks.
	 */
	public int getBlockCount() {
		int i=0;
		for(Stack<MultiColumnBuffer> stripe : stripes) {
			for(MultiColumnBuffer mce : stripe) {
				i+= mce.getColumnCount();
			}
		}
		return i;
	}
	
	/** Add a CharArraySequence at the given row and column. Implements {@link SimpleCellHandler} */
	@Override
	public void cell(int rowIdx, int colIdx, CharArraySequence cas) {
		if(!isInitialized) {
			throw new RuntimeException("Unexpected usage of object without initialization. Please initialize first.");
		}
		// Example: with colPerStripe 1000, colIdx 2345 goes to stripe 2, column 345 within its
		// buffers.
		int stripeIdx = colIdx/colPerStripe;
		int cellIdx = colIdx%colPerStripe;
		
		// Cells for stripes already dropped by popStripe() are ignored.
		if(stripeIdx < stripes.size()) {
			Stack<MultiColumnBuffer> stripe = stripes.get(stripeIdx);
			MultiColumnBuffer buf;
			if(stripe.isEmpty()) {
				buf = getBuffer();
				stripe.push(buf);
			} else {
				buf = stripe.peek();
			}
			// When the top buffer refuses, a new one is pushed and the cell is retried there. A
			// cell plus separator longer than a block never fits, so this keeps taking buffers
			// until the overflow exception.
			while(!buf.cell(rowIdx, cellIdx, cas)) {
				buf = getBuffer();
				stripe.push(buf);
			}
		}
	}
	
	
	protected MultiColumnBuffer getBuffer() {
		MultiColumnBuffer buf;
		// New buffers are made only while none is free and fewer than buffMax exist. Otherwise
		// stripes are dropped to free one.
		if(availBuffers.isEmpty() && (buffMax > allBuffers.size())) {
			buf = newBuffer();
			allBuffers.add(buf);
		} else {
			buf = releaseBuffer();
		}
		
		return buf;
	}
	
	protected MultiColumnBuffer newBuffer() {
		return new MultiColumnBuffer(buffSize, colPerStripe);
	}
	
	protected MultiColumnBuffer releaseBuffer() {
		while(availBuffers.isEmpty()) {
			popStripe();
		}
		return availBuffers.pop();
	}
	
	protected void popStripe() {
		// Drops the highest-numbered stripe: its content is lost and its buffers become free. If
		// no stripe is left afterwards the parse overflows, so at least stripe 0 must fit.
		Stack<MultiColumnBuffer> stripe = stripes.pop();
		if(0 < stripe.size()) {
			clearBuffers(stripe);
			availBuffers.addAll(stripe);
		}
		if(stripes.isEmpty()) {
			throwOverflowException();
		}
	}
	
	protected void throwOverflowException() {
		Formatter f = new Formatter();
		f.format("This Striper is configured to handle %d columns per stripe", colPerStripe);
		f.format(" in up to %d buffers, each of up to %d characters. ", buffMax, buffSize);
		f.format("However it was unable to fit %d complete columns into those buffers and ran out of space midway through the parse. ", colPerStripe);
		f.format("Reduce the number of columns per stripe, or increase the availability or size of the buffers.");
		throw new StripeOverflowException(f.toString());
	}
	
	protected void clearBuffers(Collection<MultiColumnBuffer> c) {
		for(MultiColumnBuffer buf : c) {
			buf.clear();
		}
	}

	public int getStripeMax() {
		return stripeMax;
	}

	public void setStripeMax(int stripeMax) {
		this.stripeMax = stripeMax;
	}

	public int getBuffMax() {
		return buffMax;
	}

	public void setBuffMax(int buffMax) {
		this.buffMax = buffMax;
	}

	public int getBuffSize() {
		return buffSize;
	}

	public void setBuffSize(int buffSize) {
		this.buffSize = buffSize;
	}

	public int getColPerStripe() {
		return colPerStripe;
	}

	public void setColPerStripe(int colPerStripe) {
		this.colPerStripe = colPerStripe;
	}
	
	/**
	 * Append the contents to the StringBuilder given.
	 * WARNING: only intended to be used to render a version of this class comprising
	 * character data converted into strings.
	 */
	public void toStringBuilder(StringBuilder sb) {
		for(int i=0; i< stripes.size(); i++) {
			Stack stripe = stripes.get(i);
			if(!stripe.isEmpty()) {
				toStringBuilder(sb, stripe);
			}
		}
	}
	/**
	 * Append the contents of the given stripe to the StringBuilder given.
	 * The stripe must contain at least one buffer,
	 * otherwise an ArrayIndexOutOfBoundsException will appear.
	 */
	public void toStringBuilder(StringBuilder sb, Stack<MultiColumnBuffer> stripe) {
		int cc = stripe.get(0).getColumnCount();
		for(int i=0; i < cc; i++) {
			for(int j=0; j < stripe.size(); j++) {
				stripe.get(j).toStringBuilder(sb, i);
			}
			sb.append("\n");
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		toStringBuilder(sb);
		return sb.toString();
	}
	
	/** Return the total number of buffers created */
	public int getAllBuffersSize() {
		return allBuffers.size();
	}
	
	/** Return the total number of available buffers */
	public int getAvailableBuffersSize() {
		return availBuffers.size();
	}
	
	/** Return the position of each of the buffers.
	 * The outer list comprises one list for each stripe,
	 * and the inner lists comprise one array of column positions for each buffer per stripe. */
	public List<List<int[]>> getBufferPositions() {
		ArrayList<List<int[]> > al = new ArrayList<List<int[]> >();
		for(Stack<MultiColumnBuffer> stp : stripes) {
			ArrayList<int[]> scpy = new ArrayList<int[]>();
			for(MultiColumnBuffer bufs : stp) {
				scpy.add(bufs.getBufferPositions());
			}
			al.add(scpy);
		}
		return al;
	}
	
	/** Return the size of each stripe */
	public int[] getStripeSizes() {
		int[] sizes = new int[stripes.size()];
		for(int i=0;i<stripes.size(); i++) {
			sizes[i] = stripes.get(i).size();
		}
		return sizes;
	}
	
	public WriteIterator iterator() {
		return new StriperIterator();
	}
	
	public class StriperIterator implements WriteIterator {
		
		Stack<Stack<MultiColumnBuffer>> stripeCopy = new Stack<Stack<MultiColumnBuffer>>();
		StripeIterator sit;
		
		/** Create a new {@link StriperIterator} */
		public StriperIterator() {
			// The copy holds the same stripe stacks, not copies of them. It is reversed so pop()
			// yields stripe 0 first and output follows column order.
			stripeCopy.addAll(Striper.this.stripes);
			Collections.reverse(stripeCopy);
			sit = null;
		}
		
		@Override
		public boolean hasNext() {
			if(null != sit) {
				if(sit.hasNext()) {
					return true;
				}
			}
			for(Stack<MultiColumnBuffer> stripe : stripeCopy) {
				if(!stripe.isEmpty()) {
					return true;
				}
			}
			return false;
		}

		@Override
		public void writeNext(CharBuffer cb) {
			// Writes from at most one stripe per call. Exhausted stripe iterators are dropped and
			// the loop moves on.
			while(true) {
				if(null == sit) {
					sit = nextInner();
					if(null == sit) {
						return;
					}
				}
				if(sit.hasNext()) {
					sit.writeNext(cb);
					return;
				}
				sit = null;
			}
		}
		
		/** Get the next StripeIterator in the chain; or return null if we are finished */
		StripeIterator nextInner() {
			while(!stripeCopy.isEmpty()) {
				Stack<MultiColumnBuffer> stripe = stripeCopy.pop();
				if(!stripe.isEmpty()) {
					return new StripeIterator(stripe);
				}
			}
			return null;
		}
		
	}

}
