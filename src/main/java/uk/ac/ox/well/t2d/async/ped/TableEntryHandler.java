/*
 * Builds a list of table entries from a stream of cells. The first cell of a line creates a new
 * entry and every cell is passed to it. At the end of the line the entry is validated and
 * appended. startTable creates a fresh list and endTable puts that list into the output bucket, so
 * startTable must run before any cell arrives.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

public abstract class TableEntryHandler<TE extends TableEntry> extends TableCellHandlerBase<List<TE>> {

    protected List<TE> lst;
    protected TE currentEntry;

    protected abstract TE newTableEntry();

    @Override
    public boolean startTable(Bucket<List<TE>> bo) throws Exception {
        lst = new ArrayList<TE>();
        return false;
    }

    @Override
    public boolean cell(
            TableCellMetadata meta,
            CharArraySequence cellData,
            Bucket<List<TE>> bo
    ) throws Exception {

        if (null == currentEntry) {
            // Creating the entry lazily gives each line its own entry, because currentEntry is
            // reset to null at every line end.
            currentEntry = newTableEntry();
        }

        currentEntry.set(meta.getLineNumber(), meta.getColumnNumber(), cellData.toString());

        if (meta.isEndOfLine()) {
            // If validate throws, the exception propagates and the row is never added to the list.
            currentEntry.validate();
            lst.add(currentEntry);

            currentEntry = null;
        }

        return false;
    }

    @Override
    public boolean endTable(Bucket<List<TE>> bo) {

        bo.setPayload(lst);

        return false;
    }

    @Override
    public void clear() {
        lst = null;
    }
}
