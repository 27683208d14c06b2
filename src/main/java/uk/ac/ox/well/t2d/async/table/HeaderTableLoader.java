package uk.ac.ox.well.t2d.async.table;

import java.util.Collection;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

/**
 * An implementation of the TableParser abstract class that yields collections of HeaderTableEntry objects.
 * 
 *
 */
public abstract class HeaderTableLoader extends TableParser<Collection> {
	

	/**
	 * Instantiates a new header table loader.
	 */
	public HeaderTableLoader() {
		// Payloads come from a list factory with reuse turned off. handleRecord adds one entry per
		// body line to that list.
		setPayloadManager(
				new CollectionFactory.ListFactory().
					setReuse(false)
					);

	}

	/**
	 * Creates a new entry.
	 *
	 * @return the header table entry
	 */
	protected abstract HeaderTableEntry newEntry();
	

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableParser#newLogic()
	 */
	@Override
	protected TableParsingLogic newLogic() {
		// currently supporting only character seperated value buffers.
		return new CsvParsingLogic();
	}
	
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableParser#newHandler()
	 */
	@Override
	protected TableCellHandler<Collection> newHandler() {
		// HeaderTableHandler consumes the header line, so only body lines reach
		// HeaderTableEntryHandler.
		return new HeaderTableHandler<Collection>(new HeaderTableEntryHandler());
	}

	/**
	 * The Class HeaderTableEntryHandler.
	 */
	public class HeaderTableEntryHandler extends MapHandlerBase<Collection> {

		/* (non-Javadoc)
		 * @see uk.ac.ox.well.t2d.async.table.MapHandler#handleRecord(long, java.util.Map, uk.ac.ox.well.t2d.async.Bucket)
		 */
		@Override
		public boolean handleRecord(long recordNumber, Map<String, String> recordData, Bucket<Collection> bucketOut)
				throws Exception {
			// A new entry is made for each row. If set throws, the row is never added to the
			// payload.
			HeaderTableEntry entry = newEntry();
			entry.set(recordNumber, recordData);
			bucketOut.getPayload().add(entry);
			return false;
		}
	}
}
