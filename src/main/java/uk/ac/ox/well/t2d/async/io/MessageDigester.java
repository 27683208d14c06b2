package uk.ac.ox.well.t2d.async.io;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HexFormat;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Computes the MD5 digest of the bytes of a contract, and emits one {@link MessageDigestResult}
 * at the end of the contract. Null inputs are skipped.
 */
public class MessageDigester
extends AbstractConveyor<MessageDigester.Context, ByteBuffer, MessageDigester.MessageDigestResult> {

	/** The digest algorithm. */
	public static final String ALGORITHM = "MD5";

	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Holds the digest of one contract.
	 */
	protected class Context extends ProcessingContext<ByteBuffer, MessageDigestResult> {

		MessageDigest digest;

		@Override
		protected void initialize() throws Exception {
			digest = MessageDigest.getInstance(ALGORITHM);
		}

		@Override
		public void clear() {
			super.clear();
			digest = null;
		}

		@Override
		public ProcessingResult process(ByteBuffer pi, Bucket<MessageDigestResult> bo, boolean endOfContract) {
			if (null != pi) {
				digest.update(pi);
			}
			if (!endOfContract) {
				return ProcessingResult.INPUT_COMPLETE;
			}
			bo.setPayload(new MessageDigestResult(digest.digest()));
			return ProcessingResult.BOTH_COMPLETE;
		}
	}

	/**
	 * The digest of a contract's bytes.
	 */
	public static class MessageDigestResult {
		private final byte[] digest;

		public MessageDigestResult(byte[] digest) {
			this.digest = digest.clone();
		}

		/**
		 * @return the digest as lowercase hexadecimal
		 */
		public String getHexDigest() {
			return HexFormat.of().formatHex(digest);
		}

		/**
		 * @return the digest as lowercase hexadecimal
		 */
		@Override
		public String toString() {
			return getHexDigest();
		}
	}
}
