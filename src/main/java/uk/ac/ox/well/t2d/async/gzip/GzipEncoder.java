/*
 * Compresses a run of byte buffers into one gzip stream: the composer's header first, then raw
 * deflate output, then a footer holding the CRC32 and input length. The conveyor calls process
 * repeatedly with an input buffer pi and output buffer po. The returned result says which side is
 * used up, and po is flipped before it goes back. The contract may supply a deflate strategy and
 * level, and it receives the total bytes read.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.ByteBufferFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class GzipEncoder extends AbstractConveyor<GzipEncoder.GzipContext, ByteBuffer, ByteBuffer> {

	public static final String GZIP_BYTES_READ_KEY = "GzipEncoder.BytesRead";
	public static final String STRATEGY_KEY = "Gzip.Strategy";
	public static final String LEVEL_KEY = "Gzip.Level";

	public GzipEncoder() {
		super();
		setPayloadManager(new ByteBufferFactory());
	}

	public ByteBufferFactory getPayloadFactory() { return (ByteBufferFactory) payloadManager; }

	@Override
	protected GzipContext newContext() { return new GzipContext(); }

	@Override
	public void setBucketCount(int bucketCount) {
		this.bucketCount = bucketCount * 3;
	}

	protected class GzipContext extends ProcessingContext<ByteBuffer, ByteBuffer> {

		GzipMetadataComposer composer;
		Deflater deflater;
		CRC32 crc;

		/**
		 * Both stay null until initialize builds the header and the deflater finishes; reset nulls
		 * them again, so initialize must run before the next process call.
		 */
		ByteBuffer header;
		ByteBuffer footer;

		public GzipContext(){

			composer = new GzipMetadataComposer();

			deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
			crc = new CRC32();
		}

		@Override
		public void initialize() {
			Contract c = getContract();

			composer.setup(c);

			header = composer.toHeaderByteBuffer();

			// Values under these keys must be Integers or the cast fails.
			if(c.containsKey(STRATEGY_KEY)) {
				Integer strategy = (Integer) c.get(STRATEGY_KEY);
				deflater.setStrategy(strategy.intValue());
			}
			if(c.containsKey(LEVEL_KEY)) {
				Integer level = (Integer) c.get(LEVEL_KEY);
				deflater.setLevel(level.intValue());
			}
		}

		@Override
		public void clear() {
			super.clear();
			reset();
		}

		public void reset() {
			deflater.reset();
			// Deflater.reset keeps the current level and strategy, so defaults are restored here
			// so that a later stream without these keys is not affected.
			deflater.setLevel(Deflater.DEFAULT_COMPRESSION);
			deflater.setStrategy(Deflater.DEFAULT_STRATEGY);

			crc.reset();

			// A fresh composer so no metadata carries over to the next stream.
			composer = new GzipMetadataComposer();

			header = null;
			footer = null;
		}

		@Override
		public ProcessingResult process(ByteBuffer pi, ByteBuffer po, boolean endOfInput) {

			// The header may need several calls when po is small; each call writes what fits.
			if(header.hasRemaining()) {
				// Write the header to the output sequentially
				putNoOverflow(header, po);

				// We have filled PO before we wrote the header. Lets flip and send the data to the main and come back
				// for the rest
				if(header.hasRemaining()) {
					po.flip();
					return ProcessingResult.OUTPUT_COMPLETE;
				}
			}
			if(!deflater.finished()) {
				deflate(pi, po, endOfInput);
				// The footer is built once, when deflation ends, from the CRC of all input and the
				// uncompressed byte count.
				if(deflater.finished()) {
					composer.setCrc32(crc.getValue());
					composer.setLength(deflater.getBytesRead());

					footer = composer.toFooterByteBuffer();

					Long byteRead = new Long(deflater.getBytesRead());
					getContract().put(GZIP_BYTES_READ_KEY, byteRead);
				}
			}
			// Like the header, the footer may span several calls.
			if((null != footer) && footer.hasRemaining()){
				putNoOverflow(footer, po);
			}
			// At end of input BOTH_COMPLETE is returned only after the whole footer is written;
			// otherwise OUTPUT_COMPLETE lets the caller drain po and call again.
			if(endOfInput) {
				po.flip();
				if((null != footer) && !footer.hasRemaining()) {
					return ProcessingResult.BOTH_COMPLETE;
				}
				else {
					return ProcessingResult.OUTPUT_COMPLETE;
				}
			}
			if(!po.hasRemaining() && pi.hasRemaining()) {
				// PO is full and we have more input sat in PI. We should flip and return to main
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
			else if(!pi.hasRemaining() && po.hasRemaining()) {
				// If all bytes in PI are consumed and we still have room in PO then we need to swap
				// and get more
				return ProcessingResult.INPUT_COMPLETE;
			}
			else if(!po.hasRemaining() && !pi.hasRemaining()) {
				// If the PO is full, and also all the input is consumed then we should flip and return to the main.
				po.flip();
				return ProcessingResult.BOTH_COMPLETE;
			}
			else {
				getContract().getLogger().warn("UNEXPECTED STATE: PI && PO have remaining");
				return ProcessingResult.FAILURE;
			}
		}

		protected void deflate(ByteBuffer pi, ByteBuffer po, boolean endOfInput) {
			setupInput(pi, endOfInput);
			byte[] ba = po.array();
			int pos = po.position();
			int offset = po.arrayOffset() + pos;
			int length = po.remaining();
			// With NO_FLUSH, output may be empty until the deflater's internal buffer fills or
			// finish has been called.
			int ilength = deflater.deflate(ba, offset, length, Deflater.NO_FLUSH);
			po.position(po.position() + ilength);
			teardownInput(pi);
		}

		protected void setupInput(ByteBuffer pi, boolean endOfInput) {
			// The needsInput guard hands each slice of pi to the deflater and the CRC exactly
			// once; finish is called only when that slice is the last input.
			if(deflater.needsInput()) {
				byte[] ba = pi.array();
				int offset = pi.arrayOffset() + pi.position();
				int length = pi.remaining();
				deflater.setInput(ba, offset, length);
				crc.update(ba, offset, length);
				if(endOfInput) {
					deflater.finish();
				}
			}
		}

		protected void teardownInput(ByteBuffer pi) {
			// Once the deflater has taken all of pi, or has finished, pi is marked consumed;
			// otherwise pi keeps its bytes remaining so the caller hands it back.
			if(deflater.needsInput() || deflater.finished()) {
				pi.position(pi.limit());
			}
		}

		/**
		 * Copies as much of src as fits into snk; with 10 header bytes and 4 free, 4 are copied
		 * and 6 stay in src for the next call.
		 */
		protected void putNoOverflow(ByteBuffer src, ByteBuffer snk) {
			if(src.hasRemaining() && snk.hasRemaining()) {
				if(snk.remaining() >= src.remaining()) {
					snk.put(src);
				}
				else {
					int remainder = snk.remaining();
					for(int i = 0; i < remainder; i++) {
						snk.put(src.get());
					}
				}
			}
		}
	}
}
