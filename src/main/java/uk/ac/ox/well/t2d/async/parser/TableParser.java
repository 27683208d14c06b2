/*
 * Conveyor that parses character buffers into a payload of type PO; each context pairs a
 * subclass-chosen parsing logic, which scans characters, with a cell handler, which writes cells
 * to the output, and only forwards process calls to that logic.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public abstract class TableParser<PO>
	extends AbstractConveyor<TableParser.TableParsingContext<PO>, CharBuffer, PO>
	implements BufferConfigurable
{
	
	protected int bufferCapacity;

	protected abstract TableParsingLogic<PO> newLogic();

	protected abstract TableCellHandler<PO> newHandler();

	public int getBufferCapacity() {
		return bufferCapacity;
	}

	public void setBufferCapacity(int bc) {
		this.bufferCapacity = bc;
	}

	protected TableParsingContext<PO> newContext() {
		TableParsingLogic<PO> logic = newLogic();
		TableCellHandler<PO> handler = newHandler();
		logic.setHandler(handler); //must get set before passed on to Context-ed TPL
		TableParsingContext<PO> context = new TableParsingContext<PO>(logic);
		// The handler is linked back to the context after the context exists, which is how it
		// reaches the contract.
		handler.setTableParsingContext(context); 
		return context;
	}

	/**
	 * Processing context that delegates the parsing of each input buffer to its TableParsingLogic.
	 */
	public static class TableParsingContext<PO>
		extends ProcessingContext<CharBuffer,PO>
	{
		TableParsingLogic<PO> logic;

		public TableParsingContext(TableParsingLogic<PO> tpl) {
			logic = tpl;
		}

		public TableParsingLogic<PO> getLogic() {
			return logic;
		}

		@Override
		public void clear() {
			super.clear();
			// Clearing the logic also resets its counters, remainders, table flags and handler, so
			// a reused context starts a fresh table.
			logic.clear();
		}

		@Override
		public ProcessingResult process(CharBuffer pi, Bucket<PO> bkt, boolean isEndOfContract) throws Exception {
			return logic.process(pi,bkt,isEndOfContract);
		}
	}

}
