/*
 * Decodes bed bytes into characters: each byte yields up to four calls, each passed to the handler
 * with a shared CharSequenceRegulator, and the regulator is then flushed into the output buffer.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.parser.CharSequenceRegulator;

public class BedHandlerContext extends BedParsingContext<CharBuffer> {

	protected CharSequenceRegulator regulator;
	
	protected BedHandler<CharSequenceRegulator> handler;
	
	public BedHandlerContext() {
		regulator = new CharSequenceRegulator();
	}
	
	public void setHandler(BedHandler<CharSequenceRegulator> th) {
		this.handler = th;
	}
	
	@Override
	public ProcessingResult process(ByteBuffer pi, CharBuffer po, boolean endOfContract) throws Exception {
		// do we have bytes from a previous call to handle?
		if(regulator.hasRemaining() && regulator.flush(po)) {
			// Leftover text is flushed before any new byte is read; a true flush returns the
			// buffer at once and leaves unread input in pi.
			po.flip();
			return ProcessingResult.OUTPUT_COMPLETE;
		}
		
		while(pi.hasRemaining()) {
			// each byte may translate to more than one CharSequence
			handleByte(pi.get());
			if(regulator.hasRemaining() && regulator.flush(po)) {
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
		}
			
		if(endOfContract) {
			po.flip();
			return ProcessingResult.BOTH_COMPLETE;
		}
			
		// Without end of contract the output is not flipped, so the next call keeps appending to
		// it.
		return ProcessingResult.INPUT_COMPLETE;
	}

	@Override
	public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
		// snpIndex selects the bim entry and sampleIndex the fam entry, matching SNP-major order.
		BimEntry be = meta.getBimList().get(snpIndex);
		FamEntry fe = meta.getFamList().get(sampleIndex);
		
		handler.handleCall(fe, be, call, regulator);
	}

}
