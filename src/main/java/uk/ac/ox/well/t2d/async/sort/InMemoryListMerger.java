/*
 * Merges a List[2] pair into one sorted list with ListMerger and the comparator. A pair with one
 * null slot is a leftover and passes through unchanged. Each input yields exactly one output.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class InMemoryListMerger
	extends
		AbstractConveyor<
			InMemoryListMerger.Context,
			List[],	//The merging is being done in the memory list merger.
			List
			>

	{
	/**
	 * Must match the comparator the lists were sorted with, since merging assumes both inputs are
	 * sorted under it.
	 */
	protected SmartArrayComparator comparator = new SmartCharArrayComparator();

	public InMemoryListMerger setComparator(final SmartArrayComparator cptr)
		{
		comparator = cptr;

		return this;
		}

	@Override
	protected Context newContext() {
		return new Context();
		}
	
	public class Context
		extends
			ProcessingContext<List[], List>
		{
		@Override
		public ProcessingResult process(final List[] pi, final Bucket<List> po, final boolean endOfContract)
			throws Exception {

			// Rejects malformed pairs before any merge work.
			if (null == pi)
				{
				throw new NullPointerException("List Array is Null. It should not be.");
				}
			else if (2 != pi.length)
				{
				throw new RuntimeException("Expecting an array of size 2. Found length: " + pi.length);
				}
			else if ((null == pi[0]) && (null == pi[1]))
				{
				throw new RuntimeException("Expecting at least 1 non-null value in array. Found none.");
				}

			//Sometimes they're the leftovers. We just pass 'em on.
			if (null == pi[1])
				{
				po.setPayload(pi[0]);
				}
			else if (null == pi[0])
				{
				po.setPayload(pi[1]);
				}
			else
				{
				// Linear merge of two sorted lists, for example [1,4] and [2,3] give [1,2,3,4].
				final ListMerger lm = new ListMerger(comparator, pi[0], pi[1]);

				lm.run();

				po.setPayload(lm.getMergedList());
				}

			return ProcessingResult.BOTH_COMPLETE;
			}	
		}
	}
