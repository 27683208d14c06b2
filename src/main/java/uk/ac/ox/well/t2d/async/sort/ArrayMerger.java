/*
 * Adapts two object arrays to the Merger base class. Merger.run() reads both arrays through
 * get1/get2 in order and writes each element through setMerged into arrayM. The result is read
 * back with getMergedArray once run has finished. Both inputs must already be sorted under the
 * comparator.
 */
package uk.ac.ox.well.t2d.async.sort;

import java.util.Comparator;

public class ArrayMerger
extends
	Merger
	{
	/**
	 * Array 1 to be merged.
	 */
	Object [] array1;

	/**
	 * Array 2 to be merged.
	 */
	Object [] array2;

	/**
	 * Array Merged. Guaranteed to be of length array1 + array2.
	 */
	Object [] arrayM;

	public ArrayMerger(
		final Object [] a1,
		final Object [] a2
		)
		{
		// Elements are compared by their natural order, so each element must implement Comparable.
		this(new Comparators.ComparableComparator(), a1, a2);
		}
	
	public ArrayMerger(
		final Comparator c,
		final Object [] a1,
		final Object [] a2
		)
		{
		super(c);
		array1 = a1;
		array2 = a2;
		// Every slot is written exactly once by run, because Merger copies every element of both
		// inputs at positions 0 up to the total length.
		arrayM = new Object[array1.length + array2.length];
		}

	@Override
	protected Object get1(final int i) {
		return array1[i];
		}

	@Override
	protected int getLength1() {
		return array1.length;
		}

	@Override
	protected Object get2(final int i) {
		return array2[i];
		}

	@Override
	protected int getLength2() {
		return array2.length;
		}

	@Override
	protected void setMerged(final Object o,	final int i) {
		arrayM[i] = o;
		}

	public Object [] getMergedArray()
		{
		return arrayM;
		}
	}
