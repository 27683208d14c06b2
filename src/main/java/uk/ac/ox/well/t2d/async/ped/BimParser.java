/*
 * Table parser that splits whitespace-separated bim rows into a list of BimEntry objects, filled
 * by BimHandler, which supplies each new entry.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.List;

import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

public class BimParser extends TableParser<List<BimEntry>> {

	@Override
	protected TableParsingLogic<List<BimEntry>> newLogic() {
		return new WhiteSpaceParsingLogic();
	}

	@Override
	protected TableCellHandler<List<BimEntry>> newHandler() {
		return new BimHandler();
	}
	

	/**
	 * Differs from the generic table entry handler only in the entry it creates.
	 */
	public static class BimHandler extends TableEntryHandler<BimEntry> {

		@Override
		protected BimEntry newTableEntry() {
			return new BimEntry();
		}
		
	}
	
}
