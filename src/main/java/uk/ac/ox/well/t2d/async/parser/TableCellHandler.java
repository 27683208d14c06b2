/*
 * Callbacks through which parsing logic passes table start, cells, table end and flush requests to
 * an output bucket; returning true reports a full payload.
 */
package uk.ac.ox.well.t2d.async.parser;

import uk.ac.ox.well.t2d.async.Bucket;

public interface TableCellHandler<PO> {

	public void setTableParsingContext(TableParser.TableParsingContext<PO> tpc);
	public TableParser.TableParsingContext<PO> getTableParsingContext();

	public boolean startTable(Bucket<PO> bo) throws Exception;

	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo) throws Exception;

	public boolean endTable(Bucket<PO> bo) throws Exception;

	public boolean flush(Bucket<PO> bo);

	/**
	 * Resets any per-table state held by the handler.
	 */
	public void clear();
}
