package uk.ac.ox.well.t2d.async.table;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * An IndexMapHandler that collects the cells of each record as Strings.
 * Implementing classes receive String[] arrays in which the individual
 * fields have been packed according to their position in the payload as indicated by the index
 * map.
 * 
 * @param <PO>
 */
public abstract class IndexArrayHandler<PO> implements IndexMapHandler<PO>{

	/**
	 * A new array is made for each record, sized to getRequiredColumnHeaders. Slots for required
	 * columns missing from the table or from a short line stay null.
	 */
	protected String[] lineData;

	public abstract boolean handleRecord(long recordNumber, String[] recordData, Bucket<PO> bucketOut) throws Exception;

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#startRecord(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startRecord(TableCellMetadata meta, Bucket<PO> bo) throws Exception {
		// Allocating per record lets handleRecord keep the array it receives.
		lineData = new String[this.getRequiredColumnHeaders().length];
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#cellData(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, int, java.lang.CharSequence, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean cellData(TableCellMetadata meta, int columnIndex, final CharSequence cellData, Bucket<PO> bucketOut) throws Exception {
		if (1 == meta.getColumnNumber()) {
		}
		
		// columnIndex is a position in the required headers, not in the table.
		lineData[columnIndex] = cellData.toString();
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#endRecord(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean endRecord(TableCellMetadata meta, Bucket<PO> bo) throws Exception {
		return handleRecord(meta.getLineNumber(), lineData, bo);
	}
	

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#clear()
	 */
	@Override
	public void clear() {
		this.lineData = null;
	}


}
