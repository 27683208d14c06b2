/*
 * Pairs WhiteSpaceParsingLogic with a handler that creates a new FamEntry for each table row, so
 * the parser's output is a list of FamEntry objects.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.List;

import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

public class FamParser extends TableParser<List<FamEntry>> {
	
	@Override
	protected TableParsingLogic<List<FamEntry>> newLogic()
	{
		return new WhiteSpaceParsingLogic();
	}
	
	@Override
	protected TableCellHandler<List<FamEntry>> newHandler()
	{
		return new FamHandler();
	}

	public static class FamHandler extends TableEntryHandler<FamEntry>
	{
		@Override
		protected FamEntry newTableEntry()
		{
			return new FamEntry();
		}
	}
}
