/*
 * Adapts two lists to the Merger base class. Merger.run() reads them in order and collects the
 * result into an ArrayList, which getMergedList returns after run.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ListMerger
extends
	Merger
	{
	/**
	 * List 1 to be merged.
	 */
	protected List l1;

	/**
	 * List 2 to be merged.
	 */
	protected List l2;

	/**
	 * List Merged. Sized initially to hold both lists.
	 */
	protected ArrayList lM;

	public ListMerger(
		final List lst1,
		final List lst2
		)
		{
		// Natural ordering, so each element must implement Comparable.
		this(new Comparators.ComparableComparator(), lst1, lst2);
		}

	public ListMerger(
		final Comparator c,
		final List lst1,
		final List lst2
		)
		{
		super(c);
		l1 = lst1;
		l2 = lst2;

		lM = new ArrayList(lst1.size() + lst2.size());
		}

	@Override
	protected Object get1(final int i) {
		return l1.get(i);
		}

	@Override
	protected int getLength1() {
		return l1.size();
		}

	@Override
	protected Object get2(final int i) {
		return l2.get(i);
		}

	@Override
	protected int getLength2() {
		return l2.size();
		}

	@Override
	protected void setMerged(final Object o,	final int i) {
		// Merger passes i as 0, 1, 2 and so on, equal to the current size, so each add appends.
		lM.add(i, o);
		}

	public List getMergedList()
		{
		return lM;
		}
	}
