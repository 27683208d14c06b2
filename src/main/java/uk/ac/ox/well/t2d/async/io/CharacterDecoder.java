package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Decodes the bytes of a contract into characters (UTF-8; malformed input is replaced).
 * Output buckets hold flipped heap CharBuffers, from a {@link CharBufferFactory}.
 * A multi-byte sequence split across input buckets is carried over to the next bucket.
 * A null input is treated as empty.
 */
public class CharacterDecoder
extends AbstractConveyor<CharacterDecoder.Context, ByteBuffer, CharBuffer>
implements BufferConfigurable {

	protected static final ByteBuffer EMPTY = ByteBuffer.allocate(0);

	protected Charset charset = StandardCharsets.UTF_8;

	public CharacterDecoder() {
		super();
		setPayloadManager(new CharBufferFactory());
	}

	/**
	 * Change the buffer capacity, when the payload manager is a {@link CharBufferFactory}.
	 * @param bufferCapacity the new buffer capacity
	 */
	public void setBufferCapacity(int bufferCapacity) {
		if (payloadManager instanceof CharBufferFactory) {
			((CharBufferFactory) payloadManager).setCapacity(bufferCapacity);
		}
	}

	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Holds the decoder state of one contract.
	 */
	protected class Context extends ProcessingContext<ByteBuffer, CharBuffer> {

		CharsetDecoder decoder;
		/** Bytes of an incomplete sequence, kept in write mode between calls. */
		ByteBuffer carry = ByteBuffer.allocate(16);
		/** Set once the final decode has begun. */
		boolean ended = false;

		public Context() {
			decoder = charset.newDecoder()
					.onMalformedInput(CodingErrorAction.REPLACE)
					.onUnmappableCharacter(CodingErrorAction.REPLACE);
		}

		@Override
		public void clear() {
			super.clear();
			decoder.reset();
			carry.clear();
			ended = false;
		}

		@Override
		public ProcessingResult process(ByteBuffer pi, CharBuffer po, boolean endOfContract) {
			ByteBuffer in = (null == pi) ? EMPTY : pi;
			if (!ended) {
				if (drainCarry(in, po).isOverflow()) {
					return outputFull(po);
				}
				if (0 == carry.position()) {
					if (decoder.decode(in, po, false).isOverflow()) {
						return outputFull(po);
					}
					// underflow: keep the start of a sequence that ends in the next bucket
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
			CoderResult cr = decoder.decode(carry, po, true);
			carry.compact();
			if (cr.isOverflow() || decoder.flush(po).isOverflow()) {
				return outputFull(po);
			}
			po.flip();
			return ProcessingResult.BOTH_COMPLETE;
		}

		/**
		 * Complete the carried sequence with bytes from the input, one at a time.
		 * Returns OVERFLOW if the output is full, else UNDERFLOW, with the carry empty
		 * or the input exhausted.
		 */
		protected CoderResult drainCarry(ByteBuffer in, CharBuffer po) {
			while (carry.position() > 0) {
				carry.flip();
				CoderResult cr = decoder.decode(carry, po, false);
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
				ByteBuffer bigger = ByteBuffer.allocate(carry.position() + n);
				carry.flip();
				bigger.put(carry);
				carry = bigger;
			}
		}

		protected ProcessingResult outputFull(CharBuffer po) {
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
