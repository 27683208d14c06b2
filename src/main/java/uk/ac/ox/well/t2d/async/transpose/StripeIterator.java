package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;
import java.util.Stack;

/** Iterate through a stripe, in which data columns are text blocks
 * stacked horizontally.
 */
class StripeIterator implements WriteIterator {
	
	int totalBlockCount;
	int currentBlockCount;
	
	Stack<MultiColumnBuffer> currentStripe;
	int currentColumnIdx;
	int currentBufferIdx;
	MultiColumnBuffer currentBuffer;
	int currentBlockLength;
	int currentBlockOffset;
	boolean writeEol;
	/** Create a stripe iterator object for the given stripe */
	public StripeIterator(Stack<MultiColumnBuffer> cs) {
		// Output is one line per column: that column's block from each buffer, in stack order,
		// joined and followed by a newline.
		currentStripe = cs;
		totalBlockCount = 0;
		for(MultiColumnBuffer mce : cs) {
			totalBlockCount += mce.getColumnCount();
		}
		currentBlockCount = 0;	
		currentColumnIdx = 0;
		currentBufferIdx = -1;
		currentBuffer = null;
		currentBlockLength = 0;
		currentBlockOffset = 0;
		writeEol = false;
	}
	
	/** Return the total number of blocks (obtained from columns) */
	public int getTotalBlockCount() {
		return totalBlockCount;
	}
	
	/** True only if there is more character data remaining to read */
	@Override
	public boolean hasNext() {
		// Uses <= because one extra call after the last block writes the closing newline. With 3
		// blocks this is true for counts 0 to 3.
		return (currentBlockCount <= totalBlockCount);
	}
	
	/** Add some remaining text from the stripe, if available */
	@Override
	public void writeNext(CharBuffer cb) {
		if(currentBlockCount == totalBlockCount) {
			if(cb.hasRemaining()) {
				// All done, put EOL
				cb.put('\n');
				currentBlockCount++;
			}
			return;
		}
		
		if(null == currentBuffer) {
			nextBlock();
		}
		
		// A column change sets writeEol in nextBlock(). The newline goes out in its own call, once
		// cb has room, before the new column's data.
		if(writeEol) {
			if(cb.hasRemaining()) {
				cb.put('\n');
				writeEol = false;
			}
		} else {
			if(isDataInCurrentBlock()) {
				writeCurrentBlock(cb);
			}
			// A block written out, or empty from the start, is done: move on
			if(!isDataInCurrentBlock()) {
				zeroCurrentBlock();
				currentBlockCount++;
			}
		}
	}
	
	public void nextBlock() {
		// Visits every buffer for one column before moving to the next column. currentBufferIdx
		// starts at -1, so the first call lands on buffer 0, column 0 without a newline.
		if((currentBufferIdx + 1) < currentStripe.size()) {
			currentBufferIdx++;
		} else {
			currentColumnIdx++;
			currentBufferIdx = 0;
			writeEol = true;
		}
		
		currentBuffer = currentStripe.get(currentBufferIdx);
		currentBlockLength = currentBuffer.getBlockSize(currentColumnIdx);
		currentBlockOffset = 0;
	}
	
	public boolean isDataInCurrentBlock() {
		return (currentBlockOffset < currentBlockLength);
	}
	
	public void writeCurrentBlock(CharBuffer cb) {
		int written = currentBuffer.write(cb, currentColumnIdx, currentBlockOffset);
		currentBlockOffset += written;
	}
	
	public void zeroCurrentBlock() {
		currentBuffer = null;
		currentBlockLength = 0;
		currentBlockOffset = 0;
	}

}
