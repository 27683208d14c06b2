/*
 * Keeps a sorted, bounded index of SortIndexEntry objects. Each incoming entry is placed by binary
 * search into the output list, which accumulates across inputs of one contract. Once the index
 * exceeds max, its largest entry is dropped. Output lists come from a LinkedList factory with
 * reuse off.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * 	A sorter that sorts in the index...
 *
 */
@Deprecated
public class IndexBuilder
	extends
		AbstractConveyor<
			IndexBuilder.Context,
			List,
			List>
	{
	int max;

	public IndexBuilder()
		{
		super.setPayloadManager(new LinkedListFactory().setReuse(false));
		// Caps the index at 40000 entries.
		max = 4 * 10000;
		}

	@Override
	protected Context newContext()
		{
		return new Context();
		}

	public class Context
		extends
			ProcessingContext<List, List>
		{
		@Override
		public ProcessingResult process(
			final List pi,
			final List po,
			final boolean endOfContract) throws Exception {

			long start = System.currentTimeMillis();
			System.out.println("Processing Payload In. Payload Out: " + po.size());
			for (final Object o : pi)
				{
				final SortIndexEntry entry = (SortIndexEntry) o;

				insert(po, entry);
				}
			long end = System.currentTimeMillis();
			System.out.println("Payload In Sorted: " + (end - start) + " ms");

			// Output is released only at end of contract, so later inputs keep inserting into the
			// same list.
			if (endOfContract)
				{
				return ProcessingResult.BOTH_COMPLETE;
				}
			else
				{
				return ProcessingResult.INPUT_COMPLETE;
				}

			}

		public void insert(final List index, final SortIndexEntry entry)
			{
			// Requires the index to be sorted by the entries' natural order; each insertion below
			// keeps it so.
			final int i = Collections.binarySearch(index, entry);

			//TODO The potential errors is that... Someone else with the same value
			//will get missed... that's not so hard to check though.
			if (index.size() >= max)
				{
				final SortIndexEntry fentry = (SortIndexEntry) index.get(index.size() - 1);
				if (1 <= entry.compareTo(fentry))
					{
					}
				}

			// Equal entries are logged and not inserted, so the index holds no duplicates.
			if (i >= 0)
				{
				System.out.println("Found a direct match, duplicate markers found! " + entry + " at index " + i);
				}
			else
				{
				//Convert the binary search result to the insertion point.
				int k = i + 1;
				// A miss returns -(insertion point) - 1; for example -3 gives k = 2.
				k *= -1;
				if (k >= index.size())
					{
					index.add(entry);
					}
				else
					{
					index.add(k, entry);
					}
				}

			// Drops the last, largest entry so the size never stays above max.
			if (index.size() > max)
				{
				index.remove(index.size() - 1);
				}
			}
		}

	public static class LinkedListFactory
		extends
			CollectionFactory<List>
		{
		@Override
		public List newPayload() {
			return new LinkedList();
			}
		}
	}
