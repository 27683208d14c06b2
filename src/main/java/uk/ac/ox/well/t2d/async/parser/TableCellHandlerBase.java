/*
 * Handler with no-op defaults that never reports a full payload; the bucket form of cell unwraps
 * the bucket's payload, so subclasses override only the payload form. It also holds the parsing
 * context for reaching the contract.
 */
package uk.ac.ox.well.t2d.async.parser;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

public class TableCellHandlerBase<PO>
	implements TableCellHandler<PO>
{
	protected TableParser.TableParsingContext<PO> context;

	public boolean startTable(Bucket<PO> bo) throws Exception { return false; }

	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo)
		throws Exception
	{
		return cell(meta, cellData, bo.getPayload());
	}

	public boolean endTable(Bucket<PO> bo) throws Exception { return false; }

	public boolean flush(Bucket<PO> bo) { return false; }

	public void clear() {
	}

	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, PO po) 
		throws Exception 
	{
		return false;
	}

	public TableParser.TableParsingContext<PO> getTableParsingContext() {	
		return context;
	}
	
	public void setTableParsingContext(TableParser.TableParsingContext<PO> tpc) {	
		context = tpc;
	}

	public Contract getContract() {
		// The context is null until setTableParsingContext runs, which TableParser.newContext does
		// on creation.
		return context.getContract();
	}

	public Object getContractMetadata(String key) {
		return context.getContract().get(key);
	}

}
