package uk.ac.ox.well.t2d.async.gzip;

import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.ByteBufferFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Handles input Buckets which contain a full GZip file. We read the header
 * and footer by stripping them outside the inflation step. We check that the
 * inflated length and the CRC32 check sum match the values from the gzip
 * footer trailer.
 *
 */
public class GzipDecoder extends AbstractConveyor<GzipDecoder.GunzipContext, ByteBuffer, ByteBuffer> {

	public GzipDecoder() {
		super();
		setPayloadManager(new ByteBufferFactory());
	}

	public ByteBufferFactory getPayloadFactory() { return (ByteBufferFactory) payloadManager; }

	@Override
	protected GunzipContext newContext() { return new GunzipContext(); }

	protected void headerComplete(GunzipContext cxt) {}
	protected void footerComplete(GunzipContext cxt) {}

	protected class GunzipContext extends ProcessingContext<ByteBuffer, ByteBuffer> {

		GzipMetadataHandler handler;
		Inflater inflater;
		CRC32 crc;

		/**
		 * Counts the input bytes consumed. It is added to each time a pi buffer is finished with,
		 * and reset with each member.
		 */
		long bytesRead;

		public GunzipContext(){
			handler = new GzipMetadataHandler();
			// nowrap=true means raw deflate. The gzip header and footer are parsed by the handler,
			// not by the Inflater.
			inflater = new Inflater(true);
			crc = new CRC32();

			bytesRead = 0;
		}

		@Override
		public void clear() {
			super.clear();
			reset();
		}

		public void reset() {
			inflater.reset();
			crc.reset();

			bytesRead = 0;

			handler.clear();
		}

		@Override
		public ProcessingResult process(ByteBuffer pi, ByteBuffer po, boolean endOfInput) {
			if(!handler.isHeaderComplete()) {
				try {
					captureHeader(pi);
					if(handler.isHeaderComplete()) {
						headerComplete(this);
					}
					// Not enough remaining in PI; at the end of input the checks below report an incomplete header
					if(!pi.hasRemaining() && !endOfInput) {
						bytesRead += pi.position();
						return ProcessingResult.INPUT_COMPLETE;
					}
				}
				catch(Exception ge) {
					getContract().fail(ge);
					return ProcessingResult.FAILURE;
				}
			}

			// Extract the deflated bytes
			if(!inflater.finished()) {
				try {
					inflate(pi, po);
				}
				catch(DataFormatException ex) {
					getContract().fail(ex);
					return ProcessingResult.FAILURE;
				}
			}

			// Check that the inflation has finished and we have not completed the footer
			if(inflater.finished() && !handler.isFooterComplete()) {
				captureFooter(pi);
				if(handler.isFooterComplete()) {
					try {
						// Compares the footer's CRC32 and length against the CRC of the inflated
						// output and the number of bytes written.
						handler.validateFooter(crc.getValue(), inflater.getBytesWritten());
						footerComplete(this);
					}
					catch(GzipException ge) {
						getContract().fail(ge);
						return ProcessingResult.FAILURE;
					}
				}
			}

			if(endOfInput && !pi.hasRemaining()) {
				// If we have reached the end and all bytes in pi are consumed we need to check that this was a
				// complete gzip stream
				try {
					validateEndOfInput();
				}
				catch(GzipException ge) {
					getContract().fail(ge);
					return ProcessingResult.FAILURE;
				}
				po.flip();
				bytesRead += pi.position();
				return ProcessingResult.BOTH_COMPLETE;
			}
			else if(pi.hasRemaining() && handler.isFooterComplete()) {
				reset();
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
			else if(!po.hasRemaining() && pi.hasRemaining()) {
				// PO is full and we have more input sat in PI. We should flip and return to main
				po.flip();
				return ProcessingResult.OUTPUT_COMPLETE;
			}
			else if(!pi.hasRemaining() && po.hasRemaining()) {
				// If all bytes in PI are consumed and we still have room in PO then we need to swap
				// and get more
				bytesRead += pi.position();
				return ProcessingResult.INPUT_COMPLETE;
			}
			else if(!po.hasRemaining() && !pi.hasRemaining()) {
				// If the PO is full, and also all the input is consumed then we should flip and return to the main.
				po.flip();
				bytesRead += pi.position();
				return ProcessingResult.BOTH_COMPLETE;
			}
			else {
				getContract().getLogger().warn("UNEXPECTED STATE: PI && PO have remaining");
				return ProcessingResult.FAILURE;
			}
		}

		protected void inflate(ByteBuffer pi, ByteBuffer po) throws DataFormatException {
			setupInput(pi);
			// po and pi must be heap buffers backed by an array, because ByteBuffer.array() throws
			// for direct or read-only buffers.
			byte[] ba = po.array();
			int pos = po.position();
			int offset = po.arrayOffset() + pos;
			int length = po.remaining();
			int ilength = inflater.inflate(ba, offset, length);
			// The CRC covers only the bytes just inflated, so that it matches the footer's
			// checksum of the uncompressed data.
			crc.update(ba, offset, ilength);
			po.position(po.position() + ilength);
			teardownInput(pi);
		}

		protected void setupInput(ByteBuffer pi) {
			// Input is only supplied when the inflater has used up its last input. Otherwise it is
			// still working through the earlier slice of pi.
			if(inflater.needsInput()) {
				byte[] ba = pi.array();
				int offset = pi.arrayOffset() + pi.position();
				int length = pi.remaining();
				inflater.setInput(ba, offset, length);
			}
		}

		protected void teardownInput(ByteBuffer pi) {
			if(inflater.finished()) {
				// Bytes the inflater did not use after the end of the deflate stream belong to the
				// footer, so pi is rewound to the first of them.
				pi.position(pi.limit() - inflater.getRemaining());
			}
			else if(inflater.needsInput()) {
				// All of the input handed to the inflater has been consumed.
				pi.position(pi.limit());
			}
		}

		protected void captureHeader(ByteBuffer pi) throws Exception {
			while(pi.hasRemaining()){
				byte b = pi.get();
				if(handler.nextHeader(b)) {
					break;
				}
			}
		}

		protected void captureFooter(ByteBuffer pi) {
			if(handler.isFooterComplete()) {
				return;
			}
			while(pi.hasRemaining()) {
				if(handler.nextFooter(pi.get())) {
					return;
				}
			}
		}

		protected void validateEndOfInput() throws GzipException {
			// The checks run in stream order, so the error names the first part that is missing.
			if(!handler.isHeaderComplete()) {
				throw new GzipException("Gzip header not completed before end of stream");
			}
			if(!inflater.finished()) {
				throw new GzipException("Gzip body not completed before end of stream");
			}
			if(!handler.isFooterComplete()) {
				throw new GzipException("Gzip footer not completed before end of stream");
			}
		}
	}
}
