/*
 * Builds a sort pipeline in series: parallel split, sorting each list, recombination, then the
 * merge looper. The merger sits outside the series. The looper feeds it pairs and it feeds merged
 * lists back into the looper, until one list remains and leaves through LoopInSourcer.
 */
package uk.ac.ox.well.t2d.async.sort;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;

public class InMemorySortBlock
	extends
		SeriesBlock
	{
	protected ListSorter sorter = new ListSorter().setComparator(new SmartCharArrayComparator());
	protected InMemoryListMergeLooper looper = new InMemoryListMergeLooper();
	protected InMemoryListMerger merger = new InMemoryListMerger();

	/**
	 * Sets the same comparator on sorter and merger so that sorting and merging agree.
	 */
	public InMemorySortBlock setComparator(final SmartArrayComparator sac)
		{
		merger.setComparator(sac);
		sorter.setComparator(sac);

		return this;
		}

	@Override
	public void commence()
		{
		super.addProcessor(new ParallelMultiplexer());
		super.addProcessor(sorter);
		super.addProcessor(new Demultiplexer());
		super.addProcessor(looper);
		// Closes the loop: looper sends pairs to merger and merger returns results to looper.
		looper.setMerger(merger);
		merger.setProcessor(looper);
		super.addProcessor(new LoopInSourcer());
		super.commence();
		// The merger is not in the series, so it is configured and started by hand after the
		// series starts.
		configure(merger);
		merger.commence();
		}

	/**
	 * Replaces a LooperContract with its super contract, so processors downstream see the original
	 * contract rather than a pass contract.
	 */
	public static class LoopInSourcer
		extends
			BasicProcessor
		{
		@Override
		public void consume(
			Contract c,
			Bucket bin,
			boolean endOfInput
			)
			{
			if (c instanceof InMemoryListMergeLooper.LooperContract)
				{
				InMemoryListMergeLooper.LooperContract lc = (InMemoryListMergeLooper.LooperContract) c;
				this.getProcessor().consume(lc.getSuperContract(), bin, endOfInput);
				}
			else
				{
				this.getProcessor().consume(c, bin, endOfInput);
				}
			}
		}
	}
