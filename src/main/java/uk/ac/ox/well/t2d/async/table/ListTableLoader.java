package uk.ac.ox.well.t2d.async.table;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * A table cell handler that collects each line of the table as a list of cell strings.
 * 
 *
 */
public class ListTableLoader extends TableCellHandlerBase<List<List<String>>> {
  List<String> currentArray = new ArrayList<String>();

  @Override
  public void clear() {
    // A new list is made rather than clearing the old one, because the previous list now belongs
    // to the payload.
    currentArray = new ArrayList<String>();
  }
  
	/**
	 * There is no header handling here: every line, including the first, becomes a list of cell
	 * strings.
	 */
	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, List<List<String>> payload) throws Exception {
		currentArray.add(cellData.toString());
		if (meta.isEndOfLine()) {
		  payload.add(currentArray);
		  clear();
		}

		return false;
	}
}
