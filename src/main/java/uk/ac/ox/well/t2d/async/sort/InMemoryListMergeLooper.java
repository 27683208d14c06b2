/*
 * Merges lists pairwise over repeated passes. Each context pairs its incoming lists with a
 * PairMaker and sends each pair to the merger processor under a LooperContract for the next pass.
 * That contract is created lazily, chained to the current one, and accumulates the element count.
 * An odd list left at end of contract is sent alone. When a contract ends without a pair ever
 * forming, its single list is the final result and goes to the output bucket.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.BasicContract;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

/**
 * 	Loops lists round to be merged in memory.
 *
 */
public class InMemoryListMergeLooper
	extends
		AbstractConveyor<
			InMemoryListMergeLooper.Context,
			List,	//The merging is being done in the memory list merger.
			List
			>

	{
	/**
	 * Must be set before any input arrives, or process fails when it hands a pair on.
	 */
	protected Processor merger;

	@Override
	protected InMemoryListMergeLooper.Context newContext()
		{
		return new InMemoryListMergeLooper.Context();
		}

	public void setMerger(final Processor p)
		{
		merger = p;
		}

	public class Context
		extends
			ProcessingContext<
				List,
				List
				>
		{
		PairMaker pairMaker;
		LooperContract nextContract;

		@Override
		public void initialize() {
			// Fresh state for each contract, so pairs never mix lists from different contracts.
			pairMaker = new PairMaker();
			nextContract = null;
			}
		
		@Override
		public ProcessingResult process(
			final List pi,
			final Bucket<List> po,
			final boolean endOfContract
			)
			throws Exception
			{
			// Returns the pair on every second list and null otherwise.
			final List [] array = pairMaker.add(pi);

			if (null != array)
				{
				// Created once per context, so all pairs of this pass share one contract for the
				// next pass.
				if (null == nextContract)
					{
					nextContract = newLooperContract();
					}
				final Bucket bb = new BucketBase();

				bb.setPayload(array);
				nextContract.elementCount += array[0].size() + array[1].size();
				merger.consume(nextContract, bb, endOfContract);
				if (endOfContract)
					{
					// Output travels through the merger rather than through po, so po is released
					// here.
					po.recycle();
					}

				return ProcessingResult.INPUT_COMPLETE;
				}
			else if (endOfContract && (null == nextContract))
				{
				//Then we have to just ditch the contract here.
				po.setPayload(pi);

				return ProcessingResult.BOTH_COMPLETE;
				}
			else if (endOfContract && (null != nextContract))
				{
				final Bucket bb = new BucketBase();

				// The leftover odd list sits as [list, null], which InMemoryListMerger passes
				// through unchanged; with 5 lists, two merged pairs and this one give 3 lists for
				// the next pass.
				bb.setPayload(pairMaker.array);
				nextContract.elementCount += pi.size();
				merger.consume(nextContract, bb, endOfContract);
				po.recycle();

				return ProcessingResult.INPUT_COMPLETE;
				}

			// First list of a pair; it waits in pairMaker for its partner.
			return ProcessingResult.INPUT_COMPLETE;
			}

		public LooperContract newLooperContract() {
			final Contract currentContract = this.getContract();
			final LooperContract newContract;

			// Chaining to a previous LooperContract raises looperCount and keeps the same super
			// contract across passes.
			if (currentContract instanceof LooperContract)
				{
				LooperContract previousContract = (LooperContract) currentContract;
				newContract = new LooperContract(previousContract);
				}
			else
				{
				newContract = new LooperContract(currentContract);
				}
			// Registers the new pass under the root contract.
			newContract.getSuperContract().addSubContract(newContract);

			return newContract;
			}
		}

	/**
	 * 	Takes in a List and then if there are at least two items
	 *  returns them. Returns null until then.
	 *
	 */
	public static class PairMaker
		{
		/**
		 * Pending pair; a new array is allocated after each full pair, so the returned array is
		 * never overwritten.
		 */
		List [] array = new List[2];
		int offset;

		public PairMaker()
			{
			}

		public List[] add(List o)
			{
			array[offset] = o;
			offset++;
			if (offset >= array.length)
				{
				final List [] rv = array;
				array = new List[2];
				offset = 0;
				return rv;
				}

			return null;
			}
		}
	
	/**
	 * looperCount numbers the passes from 1; a contract built from pass 2 has 3. elementCount sums
	 * the sizes of the lists sent under it.
	 */
	public class LooperContract
		extends
			BasicContract
		{
		protected int looperCount;
		protected int elementCount;
		protected LooperContract previousContract;

		public LooperContract(
				final Contract parent
			)
			{
			super(parent);
			looperCount = 1;
			elementCount = 0;
			previousContract = null;
			}

		public LooperContract(
				final LooperContract prev
			)
			{
			// Uses prev's super contract, so every pass hangs under the original root contract.
			super(prev.getSuperContract());
			previousContract = prev;
			looperCount = prev.looperCount + 1;
			}

		public LooperContract getPreviousContract()
			{
			return previousContract;
			}

		@Override
		public String toString()
			{
			return "LooperContract. No:" + looperCount + ", ElementCount: " + elementCount;
			}
		}
	}
