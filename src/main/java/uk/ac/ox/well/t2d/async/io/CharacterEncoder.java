package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Encodes the characters of a contract into bytes (UTF-8; malformed input is replaced).
 * Output buckets hold flipped ByteBuffers from a {@link ByteBufferFactory} (heap buffers by default).
 * The input is only read through its position, so read-only buffers such as
 * <em>CharBuffer.wrap(String)</em> are fine; a surrogate pair split across input buckets
 * is carried over to the next bucket. A null input is treated as empty.
 */
public class CharacterEncoder
extends AbstractConveyor<CharacterEncoder.Context, CharBuffer, ByteBuffer>
implements BufferConfigurable {

	protected static final CharBuffer EMPTY = CharBuffer.allocate(0);

	protected Charset charset = StandardCharsets.UTF_8;

	public CharacterEncoder() {
		super();
		setPayloadManager(new ByteBufferFactory());
	}

	/**
	 * Change the buffer capacity, when the payload manager is a {@link ByteBufferFactory}.
	 * @param bufferCapacity the new buffer capacity
	 */
	public void setBufferCapacity(int bufferCapacity) {
		if (payloadManager instanceof ByteBufferFactory) {
			((ByteBufferFactory) payloadManager).setCapacity(bufferCapacity);
		}
	}

	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Holds the encoder state of one contract.
	 */
	protected class Context extends ProcessingContext<CharBuffer, ByteBuffer> {

		CharsetEncoder encoder;
		/** Characters of an incomplete surrogate pair, kept in write mode between calls. */
		CharBuffer carry = CharBuffer.allocate(4);
		/** Set once the final encode has begun. */
		boolean ended = false;

		public Context() {
			encoder = charset.newEncoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		@Override
		public void clear() {
			super.clear();
			encoder.reset();
			carry.clear();
			ended = false;
		}

		@Override
		public ProcessingResult process(CharBuffer pi, ByteBuffer po, boolean endOfContract) {
			CharBuffer in = (null == pi) ? EMPTY : pi;
			if (!ended) {
				if (drainCarry(in, po).isOverflow()) {
					return outputFull(po);
				}
				if (0 == carry.position()) {
					if (encoder.encode(in, po, false).isOverflow()) {
						return outputFull(po);
					}
					// underflow: keep a high surrogate whose pair starts the next bucket
					ensureCarry(in.remaining());
					carry.put(in);
				}
			}
			// the input is consumed
			if (!endOfContract) {
				if (po.hasRemaining()) {
					return ProcessingResult.INPUT_COMPLETE;
				}
				po.flip();
				return ProcessingResult.BOTH_COMPLETE;
			}
			ended = true;
			carry.flip();
			CoderResult cr = encoder.encode(carry, po, true);
			carry.compact();
			if (cr.isOverflow() || encoder.flush(po).isOverflow()) {
				return outputFull(po);
			}
			po.flip();
			return ProcessingResult.BOTH_COMPLETE;
		}

		/**
		 * Complete the carried characters with characters from the input, one at a time.
		 * Returns OVERFLOW if the output is full, else UNDERFLOW, with the carry empty
		 * or the input exhausted.
		 */
		protected CoderResult drainCarry(CharBuffer in, ByteBuffer po) {
			while (carry.position() > 0) {
				carry.flip();
				CoderResult cr = encoder.encode(carry, po, false);
				carry.compact();
				if (cr.isOverflow()) {
					return cr;
				}
				if (0 == carry.position() || !in.hasRemaining()) {
					break;
				}
				ensureCarry(1);
				carry.put(in.get());
			}
			return CoderResult.UNDERFLOW;
		}

		protected void ensureCarry(int n) {
			if (carry.remaining() < n) {
				CharBuffer bigger = CharBuffer.allocate(carry.position() + n);
				carry.flip();
				bigger.put(carry);
				carry = bigger;
			}
		}

		protected ProcessingResult outputFull(ByteBuffer po) {
			if (0 == po.position()) {
				// nothing fits: retrying would loop forever
				Formatter f = new Formatter();
				f.format("Output buffer capacity %,d is too small for one character.", po.capacity());
				throw new IllegalStateException(f.toString());
			}
			po.flip();
			return ProcessingResult.OUTPUT_COMPLETE;
		}
	}
}
