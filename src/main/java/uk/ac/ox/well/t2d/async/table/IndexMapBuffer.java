package uk.ac.ox.well.t2d.async.table;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * An IndexMapHandler that stores the parsed data as an array of StringBuilders
 * that belong to the base class. Implementing classes receive StringBuilder[]
 * arrays where individual fields are packed according to their position in the payload
 * as indicated by the index map.
 * <p> 
 * The builders are reused for every record, so their content is only valid
 * during the handleRecord callback.
 * 
 * @param <PO>
 */
public abstract class IndexMapBuffer<PO> implements IndexMapHandler<PO>{
	
	/**
	 * One builder per required header, allocated once in startTable. It is null before that and
	 * after clear, so startTable must run before any record.
	 */
	protected StringBuilder[] lineData;
	

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#startTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startTable(Bucket<PO> bo) throws Exception  {
		lineData = newBuilderArray(this.getRequiredColumnHeaders().length);
		return false;
	}
	
	protected StringBuilder[] newBuilderArray (int len) {
		StringBuilder[] array = new StringBuilder[len];
		for (int i = 0; i < array.length; i++)
			array[i] = new StringBuilder();
		return array;
	}
	
	/**
	 * Only from.length slots are overwritten, so to must be at least as long as from.
	 */
	protected void copyBuilderArray(StringBuilder[] from, StringBuilder[] to) {
		for (int i = 0; i < from.length; i++) {
			to[i].setLength(0);
			to[i].append(from[i]);
		}
	}
	
	protected void clearBuilderArray(StringBuilder[] array) {
		for (int i = 0; i < array.length; i++)
			array[i].setLength(0);
	}

	public abstract boolean handleRecord(long recordNumber, StringBuilder[] recordData, Bucket<PO> bucketOut) throws Exception;

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#startRecord(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startRecord(TableCellMetadata meta, Bucket<PO> bo) throws Exception {
		for (int i = 0; i < lineData.length; i++) {
			// Builders are emptied rather than replaced. A column missing from this line reads as
			// empty, not as the previous line's value.
			lineData[i].setLength(0);
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#cellData(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, int, java.lang.CharSequence, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean cellData(TableCellMetadata meta, int columnIndex, final CharSequence cellData, Bucket<PO> bucketOut) throws Exception {
		lineData[columnIndex].append(cellData);
		return false;
	}

	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.table.IndexMapHandler#endRecord(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean endRecord(TableCellMetadata meta, Bucket<PO> bo) throws Exception {
		// The shared builders are passed on. A handler that needs the values after returning must
		// copy them, for example with copyBuilderArray into an array from newBuilderArray.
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
