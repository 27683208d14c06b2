package uk.ac.ox.well.t2d.async.sort;

import java.util.List;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

/**
 * Parses whitespace-separated rows and collects one smart array per row from column columnNumber.
 * Lists are capped at maxLength entries.
 */
public class IndexEntryLoader
extends
	TableParser<List>
	{
	protected int maxLength;

	/**
	 * TODO We can move this functionality to the TableParsing. So that it can handle this
	 * for us.
	 */
	protected int columnNumber;

	protected SmartArrayComparator comparator;

	public IndexEntryLoader()
		{
		maxLength = 4000;
		super.setPayloadManager(
				new CollectionFactory.ListFactory().setReuse(false)
				);

		columnNumber = 1;
		comparator = new SmartCharArrayComparator();
		}

	public IndexEntryLoader setMaxLength(final int ml)
		{
		maxLength = ml;

		return this;
		}

	public IndexEntryLoader setColumnNumber(final int cn)
		{
		columnNumber = cn;

		return this;
		}

	public IndexEntryLoader setComparator(final SmartArrayComparator c)
		{
		comparator = c;

		return this;
		}

	@Override
	protected TableParsingLogic<List> newLogic() {
		return new WhiteSpaceParsingLogic();
		}

	@Override
	protected TableCellHandler<List> newHandler() {
		return new Handler();
		}

	public class Handler
		extends
			TableCellHandlerBase<List>
		{
		long count = 0;

		@Override
		public boolean cell(
			final TableCellMetadata meta,
			final CharArraySequence cellData,
			final List po
			)
			throws Exception
			{
			if (columnNumber == meta.getColumnNumber())
				{
				//TODO Need to see how we can find the sort index entry properly for purposes of performance, it's the char[] start and length moved into one long read in one call. That's easy to implement as well.
				final Object sa = comparator.newSmartArray(cellData, (int) meta.getLineNumber());
				po.add(sa);
				count++;

				// Returns true once the list holds maxLength entries; every other cell returns
				// false.
				if (maxLength <= po.size())
					{
					return true;
					}

				return false;
				}
			return false;
			}

		public Comparable toComparable(final CharArraySequence cellData)
			{
			return cellData.toString();
			}

		@Override
		public void clear()
			{
			// count plays no part in the size limit, which uses po.size().
			count = 0;
			}
		}

	public static class GcMonitoringListFactory
		extends
			CollectionFactory.ListFactory
		{
		@Override
		public List newPayload() {

			final List l = super.newPayload();

			// Registers each new list with PhantomReferenceLogger under this label.
			PhantomReferenceLogger.INSTANCE.addReference("IndexEntryLoader.List", l);

			return l;
			}
		}

	public class TestIndexSize
		{
		int l1 = 999999999, l2 = 999999999, l3 = 999999999;
		}
	}
