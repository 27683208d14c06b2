/*
 * Feeds BED bytes to a MultiplotHandler and hands that handler on when the contract ends. Each
 * contract gets a Context; initialize builds a new handler from the contract's properties. Process
 * passes every byte to the inherited decoder, which reports each genotype through handleCall.
 * handleCall resolves the indexes to BIM and FAM entries before forwarding.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * A conveyor that loads the BED data from provided input.
 */
public class MultiplotBedLoader extends AbstractConveyor<MultiplotBedLoader.Context, ByteBuffer, MultiplotHandler> {

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected MultiplotBedLoader.Context newContext() {
		return new Context();
	}

	public class Context extends BedParsingContext<MultiplotHandler> {
		protected MultiplotHandler handler = new MultiplotHandler();

		/**
		 * Initializes this processing context.
		 * Overrides superclass version to also set up the Multiplot Handler.
		 * @throws Exception
		 */
		@Override
		public void initialize() throws Exception {
			super.initialize();

			// Replaces the field's initial handler so each contract starts with filters built from
			// its own properties.
			handler = new MultiplotHandler();
			handler.initialize(getContract());
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void clear() {
			// Drops the handler once its contract is done; initialize must run again before this
			// context can process more input.
			handler = null;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public ProcessingResult process(ByteBuffer input, Bucket<MultiplotHandler> output, boolean endOfContract) throws Exception {
			while ( input.hasRemaining() ) {
				handleByte(input.get());
			}

			// Only the final input attaches the handler as payload; earlier calls report just the
			// input as consumed.
			if ( endOfContract ) {
				output.setPayload(handler);
				return ProcessingResult.BOTH_COMPLETE;
			}
			else {
				return ProcessingResult.INPUT_COMPLETE;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
			// snpIndex selects a row of the BIM list and sampleIndex a row of the FAM list.
			BimEntry bim = meta.getBimList().get(snpIndex);
			FamEntry fam = meta.getFamList().get(sampleIndex);

			handler.handleCall(fam, bim, call, null);
		}
	}

}
