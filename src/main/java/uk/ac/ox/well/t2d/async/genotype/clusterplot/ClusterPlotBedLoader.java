/*
 * Turns raw Bed bytes into one GenotypeMatrixSubset of allele calls per contract. Each Context
 * built by newContext owns a subset that initialize creates. process pushes every byte of each
 * incoming buffer through the inherited handleByte. Through the overridden handleCall, each call
 * is resolved to its Bim and Fam entries and handed to ClstrBedHandler, which stores both alleles.
 * The filled subset reaches the Bucket only once the contract ends.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.genotype.matrix.DuplicateLogic;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixSubset;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedHandler;
import uk.ac.ox.well.t2d.async.ped.BedParsingContext;
import uk.ac.ox.well.t2d.async.ped.BimEntry;
import uk.ac.ox.well.t2d.async.ped.FamEntry;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * Loads ClusterPlot Allele Data from Bed File
 * and writes the data out as {@link GenotypeMatrixSubset} in the
 * Bucket.
 */
public class ClusterPlotBedLoader 
	extends AbstractConveyor<ClusterPlotBedLoader.Context, ByteBuffer, GenotypeMatrixSubset> {

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.processors.AbstractConveyor#newContext()
	 */
	@Override
	protected Context newContext() {
		return new Context();
	}

	/**
	 * Parsing context that collects the alleles of each call
	 */
	public class Context extends BedParsingContext<GenotypeMatrixSubset> {
		/**
		 * One handler per context; it holds no state, so the same instance serves every call.
		 */
		protected ClstrBedHandler handler;
		protected GenotypeMatrixSubset gtd = null;

		/**
		 * Constructor
		 */
		public Context() {
			handler = new ClstrBedHandler();
		}
		
		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.ped.BedParsingContext#initialize()
		 */
		@Override
		public void initialize() throws Exception {
			super.initialize();
			
			// A fresh subset on each initialization keeps calls from an earlier contract out of
			// this one.
			gtd = new GenotypeMatrixSubset();
			
			// The rule is optional; when the contract has none, the subset keeps whatever rule it
			// already has.
			DuplicateLogic.Rule rule = DuplicateLogic.ruleValueOf(getContract(), "DuplicateLogic.Rule");
			if (null != rule) {
				gtd.setDuplicateRule(rule);
			}
			
			// Runs after the rule is applied, so the subset is set up with its final duplicate
			// handling.
			gtd.initialize(getContract());
		}
		
		@Override
		public void clear() {
			// Drops the subset, so initialize must run again before the next process call.
			gtd = null;
		}
		
		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.processors.Conveyor.ProcessorContext#process(java.lang.Object, uk.ac.ox.well.t2d.async.Bucket, boolean)
		 */
		@Override
		public ProcessingResult process(ByteBuffer pi, Bucket<GenotypeMatrixSubset> po, boolean endOfContract)
			throws Exception {
			
			// Drains the whole buffer; the calls it yields accumulate into the same subset across
			// buffers.
			while (pi.hasRemaining()) {
				handleByte(pi.get());
			}
			
			// Earlier buffers return INPUT_COMPLETE without output; only the last one publishes
			// the accumulated subset.
			if (endOfContract) {
				po.setPayload(gtd);
				
				return ProcessingResult.BOTH_COMPLETE;
			}
			
			return ProcessingResult.INPUT_COMPLETE;
		}
		
		@Override
		public void handleCall(int snpIndex, int sampleIndex, BedConstants.Call call) {
			// The indices are positions in the Bim and Fam lists held by the parsing metadata.
			BimEntry bim = meta.getBimList().get(snpIndex);
			FamEntry fam = meta.getFamList().get(sampleIndex);
			
			handler.handleCall(fam, bim, call, gtd);
		}		
	}
	
	/**
	 * File Handler for ClusterPlot Allel Data
	 *
	 */
	public class ClstrBedHandler implements BedHandler<GenotypeMatrixSubset> {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.ped.BedHandler#handleCall(uk.ac.ox.well.t2d.async.ped.FamEntry, uk.ac.ox.well.t2d.async.ped.BimEntry, uk.ac.ox.well.t2d.async.ped.BedConstants.Call, java.lang.Object)
		 */
		@Override
		public void handleCall(FamEntry fe, BimEntry be, BedConstants.Call cl, GenotypeMatrixSubset gd) {
			// The call is turned into a pair of allele strings for this SNP.
			String[] alleles = be.toArray(cl);
			
			// Allele 0 goes in subfield 0 and allele 1 in subfield 1, keyed by SNP id and
			// individual id.
			gd.handleCell(be.getSnpId(), fe.getIndividualId(), 0, alleles[0], null);
			gd.handleCell(be.getSnpId(), fe.getIndividualId(), 1, alleles[1], null);
		}		
	}
}
