/*
 * Builds a pipeline that compares two BED datasets whose stems come from the incoming contract.
 * The constructor appends the processors in run order. The first fan-out turns one contract into
 * two children, tagged "1" and "2", whose BIM/FAM metadata is loaded, then passed through a
 * Resequencer and a Demultiplexer. BedOverlapCalculator then yields a BedOverlap. Its per-dataset
 * index lists drive a second fan-out, which loads each side's BED data in SNP-major order for
 * SimpleBedTransformer and a final Demultiplexer.
 */
package uk.ac.ox.well.t2d.async.ped.diff.rig;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.ContractGroup;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.bed.SimpleBedTransformer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BimFamLoader;
import uk.ac.ox.well.t2d.async.ped.diff.BedOverlap;
import uk.ac.ox.well.t2d.async.ped.diff.BedOverlapCalculator;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class BedDiffBlck extends SubSection {

	/**
	 * The two stem keys are read from the caller's contract, and BED_NUMBER is written to each
	 * child contract as "1" or "2".
	 */
	public static final String STEM_1_KEY = "BedDiffRig.Stem1", STEM_2_KEY = "BedDiffRig.Stem2", BED_NUMBER = "BedDiffRig.BedNumber";

	/**
	 * Order matters: the Demultiplexer after BimFamLoader and Resequencer comes before the overlap
	 * step, and a second Demultiplexer closes the block after the BED data has been transformed.
	 */
	public BedDiffBlck() {
		addProcessor(new BedMetadataLdrMplxr()); // splits into two
		addProcessor(new BimFamLoader());
		addProcessor(new Resequencer<>());
		addProcessor(new Demultiplexer<>());
		addProcessor(new BedOverlapCalculator());
		addProcessor(new BedLdrMplxr()); // also splits into two
		addProcessor(new BedDataLoader());
		addProcessor(new SimpleBedTransformer());
		addProcessor(new Demultiplexer<>());
	}

	/**
	 * Splits one contract into two members of a single ContractGroup, stem 1 first and stem 2
	 * second. Each member goes downstream with a new empty bucket; newContract gets false for the
	 * first and true for the second.
	 */
	public class BedMetadataLdrMplxr extends BasicProcessor {
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			final ContractGroup cg = new ContractGroup(c);

			Contract ref = cg.newContract(false);
			String refStem = (String) c.get(STEM_1_KEY);
			ref.put(BED_NUMBER, "1");
			// This is the key that BedDataLoader's BedStemReader later reads to form the ".bed"
			// file name.
			ref.put("BimFamLoader.Stem", refStem);
			Bucket fb = new BucketBase<>();
			getProcessor().consume(ref, fb, endOfInput);

			Contract nov = cg.newContract(true);
			String novStem = (String) c.get(STEM_2_KEY);
			nov.put(BED_NUMBER, "2");
			nov.put("BimFamLoader.Stem", novStem);
			Bucket bb = new BucketBase<>();
			getProcessor().consume(nov, bb, endOfInput);

			// Neither child reuses the incoming bucket, so it is recycled only after both children
			// have been dispatched.
			bin.recycle();
		}
	}

	/**
	 * Takes the BedOverlap payload, then recycles the bucket and issues two child contracts. Each
	 * child names its stem, the BIM/FAM index lists from the overlap for its own side, and
	 * SNP-major output order.
	 */
	public class BedLdrMplxr extends BasicProcessor {
		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			BedOverlap ov = (BedOverlap) bin.getPayload();
			bin.recycle();
			ContractGroup cg = new ContractGroup(c);
			Contract ref = cg.newContract(false);
			String refStem = (String) c.get(STEM_1_KEY);
			ref.put(BED_NUMBER, "1");
			ref.put("BimFamLoader.Stem", refStem);
			// Dataset 1 receives getBimIndex1/getFamIndex1, and dataset 2 below receives the
			// matching "2" lists.
			ref.put("BedConstants.OutBimList", ov.getBimIndex1());
			ref.put("BedConstants.OutFamList", ov.getFamIndex1());
			ref.put("gt_output_order", BedConstants.Order.SNP_MAJOR);
			Bucket fb = new BucketBase<>();
			getProcessor().consume(ref, fb, endOfInput);
			Contract nov = cg.newContract(true);
			String novStem = (String) c.get(STEM_2_KEY);
			nov.put(BED_NUMBER, "2");
			nov.put("BimFamLoader.Stem", novStem);
			nov.put("BedConstants.OutBimList", ov.getBimIndex2());
			nov.put("BedConstants.OutFamList", ov.getFamIndex2());
			nov.put("gt_output_order", BedConstants.Order.SNP_MAJOR);
			Bucket bb = new BucketBase<>();
			getProcessor().consume(nov, bb, endOfInput);
		}
	}

	/**
	 * Runs a new BedDiffBlck through ExecutionRig and returns the resulting PrimaryContract.
	 */
	public static class Rig extends ExecutionRig {
		@Override
		public PrimaryContract execute() throws Exception {
			return execute(new BedDiffBlck());
		}
	}
}
