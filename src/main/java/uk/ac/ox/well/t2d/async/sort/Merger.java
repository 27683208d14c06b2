package uk.ac.ox.well.t2d.async.sort;

import java.util.Comparator;

/**
 * Merges two sources that are each already sorted by comparator. run is for one use only, since
 * the offsets are never reset.
 */
public abstract class Merger
	implements
		Runnable
	{
	Comparator comparator;

	int a1Off;
	int a2Off;
	int aMOff;

	public Merger(final Comparator c)
		{
		comparator = c;

		a1Off = 0;
		a2Off = 0;
		aMOff = 0;
		}

	/**
	 * 	Executes the merge step.
	 */
	public void run()
		{
		//Linear merge of the two sorted sources, taking the smaller head each time.
		while ((a1Off < getLength1()) && (a2Off < getLength2()))
			{
			final Object c1 = get1(a1Off);
			final Object c2 = get2(a2Off);
			final int val = comparator.compare(c1, c2);

			// On a tie both heads are emitted, source 1 first, so equal elements keep their source
			// order.
			if (0 == val)
				{
				//First we compare and it turns out that
				//they are equal. Otherwise we just handle them
				//as usual, the smallest value at the top and the
				//bigger on the bottom.
				setMerged(c1, aMOff);
				aMOff++;
				a1Off++;

				setMerged(c2, aMOff);
				aMOff++;
				a2Off++;
				}
			else if (0 > val)
				{
				setMerged(c1, aMOff);
				aMOff++;
				a1Off++;
				}
			else //0 < val
				{
				setMerged(c2, aMOff);
				aMOff++;
				a2Off++;
				}
			}

		//Then we fill in the rest as it follows,
		//it must be the case that one has expired.
		if (a1Off < getLength1())
			{
			while (a1Off < getLength1())
				{
				setMerged(get1(a1Off), aMOff);
				aMOff++;
				a1Off++;
				}
			}
		else if (a2Off < getLength2())
			{
			while (a2Off < getLength2())
				{
				setMerged(get2(a2Off), aMOff);
				aMOff++;
				a2Off++;
				}
			}
		}

	protected abstract Object get1(final int i);

	protected abstract int getLength1();

	protected abstract Object get2(final int i);

	protected abstract int getLength2();

	protected abstract void setMerged(final Object o,	final int i);
	}
