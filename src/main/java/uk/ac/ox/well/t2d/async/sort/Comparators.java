/*
 * Supplies the comparators used by the sort and merge classes. One orders single Comparable values
 * by natural order; the others order arrays by their first element only.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Comparator;

public class Comparators
	{
	/**
	 * 	Wraps all comparables.
	 *
	 */
	public static class ComparableComparator
		implements
			Comparator<Comparable>
		{
		@Override
		public int compare(Comparable c1, Comparable c2)
			{
			return c1.compareTo(c2);
			}
		}

	public static class ComparableArrayComparator
		implements
			Comparator<Object[]>
		{
		@Override
		public int compare(Object[] a1, Object[] a2) {

			// Only element 0 decides the order, so arrays with equal first elements compare as 0
			// whatever follows. An empty array throws.
			final Comparable c1 = (Comparable) a1[0];
			final Comparable c2 = (Comparable) a2[0];

			return c1.compareTo(c2);
			}
		}

	/**
	 * 	A long array comparator, comparing on the first element.
	 *
	 */
	public static class LongArrayComparator
		implements
			Comparator<long[]>
		{
		@Override
		public int compare(long[] a1, long[] a2) {
			// Compares with == and < rather than subtracting, so values far apart such as
			// Long.MIN_VALUE and 1 still order correctly; 3 against 7 gives -1.
			if (a1[0] == a2[0])
				{
				return 0;
				}
			else if (a1[0] < a2[0])
				{
				return -1;
				}
			return 1;
			}
		}
	}
