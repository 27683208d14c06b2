/*
 * Pairs WhiteSpaceParsingLogic with a handler that creates a new MapEntry for each table row, so
 * the parser's output is a list of MapEntry objects.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.List;

import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

public class MapParser extends TableParser<List<MapEntry>>
{
	@Override
	protected TableParsingLogic<List<MapEntry>> newLogic()
	{
		return new WhiteSpaceParsingLogic();
	}
	
	
	@Override
	protected TableCellHandler<List<MapEntry>> newHandler()
	{
		return new MapHandler();
	}


	public static class MapHandler extends TableEntryHandler<MapEntry>
	{
		@Override
		protected MapEntry newTableEntry()
		{
			return new MapEntry();
		}
	}
}
