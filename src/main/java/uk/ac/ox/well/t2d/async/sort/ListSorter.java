/*
 * Sorts each incoming list in place with comp and hands the same list on as output. Each input
 * produces exactly one output.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class ListSorter
	extends
		AbstractConveyor<
			ListSorter.Context,
			List,
			List
			>
	{
	protected Comparator comp;

	public ListSorter()
		{
		// Natural ordering until setComparator is called.
		comp = new Comparators.ComparableComparator();
		}

	public ListSorter setComparator(final Comparator cptr)
		{
		comp = cptr;

		return this;
		}

	@Override
	protected ListSorter.Context newContext()
		{
		return new ListSorter.Context();
		}

	public class Context
		extends
			ProcessingContext<List, List>
		{
		@Override
		public ProcessingResult process(
			final List pi,
			final Bucket<List> po,
			final boolean endOfContract
			) {
			// Sorts in place, so an unmodifiable list throws UnsupportedOperationException.
			Collections.sort(pi, comp);
			po.setPayload(pi);

			return ProcessingResult.BOTH_COMPLETE;
			}
		}
	}
