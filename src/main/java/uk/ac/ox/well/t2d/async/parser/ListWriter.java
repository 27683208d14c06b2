package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;
import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Writes each input List as text into CharBuffer payloads, one element's toString followed by the
 * separator. A list that does not fit in one buffer is carried over to later calls.
 */
public class ListWriter<PI> 
	extends AbstractConveyor<ListWriter.ListWriterContext<PI>,List<PI>,CharBuffer>
	implements BufferConfigurable
{

	protected String separator = "\n";

	public ListWriter() {
		setPayloadManager(new CharBufferFactory());
	}

	@Override
	protected ListWriterContext newContext() {
		ListWriterContext cxt = new ListWriterContext<PI>();
		cxt.setSeparator(separator);
		return cxt;
	}

	public CharBufferFactory getPayloadFactory() {
		return (CharBufferFactory) payloadManager;
	}

	@Override
	public void setBufferCapacity(int bufferCapacity) {
		getPayloadFactory().setCapacity(bufferCapacity);
	}

	public static class ListWriterContext<PI>
		extends ProcessingContext<List<PI>,CharBuffer>
	{
		String separator;

		/**
		 * Holds text already taken from the list but not yet written to the output buffer. It is
		 * flushed before any further element is appended.
		 */
		CharSequenceRegulator reg = new CharSequenceRegulator();

		List currentList;

		int currentIndex;

		public void setSeparator(String sep) {
			this.separator = sep;
		}

		@Override
		public void clear() {
			super.clear();
			resetBuffers();
		}

		public void resetBuffers() {
			reg.clear();
			currentList = null;
			currentIndex = 0;
		}

		protected String toString(Object o) {
			return o.toString();
		}

		@Override
		public ProcessingResult process(List pi, CharBuffer po, boolean endOfContract) {
			// currentList stays set across calls so an overflowing list resumes at currentIndex.
			// resetBuffers clears it once the list is finished.
			if (null == currentList) {
				currentList = pi;
				currentIndex = 0;
			}
			// if the regulator has remaining, try to flush it out
			if (reg.hasRemaining() && !reg.flush(po)) {
				// flush failed to drain, so we need more space in the PO
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
			// having reached here, we have drained the regulator
			// fill up the reg and try to flush, over and over...
			while(currentIndex < currentList.size()) {
				String str = toString(currentList.get(currentIndex));
				// The index advances before the flush, so an element left partly in the regulator
				// is never appended twice.
				currentIndex++;
				reg.append(str);
				reg.append(separator);
				if (!reg.flush(po)) {
					// the reg.flush failed to drain
					break;
				}
			}
			// if we broke out, we still have stuff in the list and maybe in the reg
			// if we finished, we might still have stuff in the reg
			boolean piFini = currentIndex >= currentList.size();
			// True when the output buffer was filled up to its limit.
			boolean poFini = !po.hasRemaining();
			if (piFini && poFini && !reg.hasRemaining()) {
				// input consumed exactly at end of output
				resetBuffers();
				po.flip();
				return ProcessingResult.BOTH_COMPLETE;
			} else if (piFini && poFini && reg.hasRemaining()) {
				// processing should continue, PO is full.
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			} else if (piFini && endOfContract) {
				resetBuffers();
				po.flip();
				return ProcessingResult.BOTH_COMPLETE;
			} else if (!piFini && poFini) {
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			} else if (piFini && !poFini) {
				// No flip here: the partly filled buffer stays open for the next input list.
				resetBuffers();
				return ProcessingResult.INPUT_COMPLETE;
			}
			getContract().getLogger().warn("UNEXPECTED STATE: PI && PO have remaining");
			return ProcessingResult.FAILURE;
		}
	}
}
