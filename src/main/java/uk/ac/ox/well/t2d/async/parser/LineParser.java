package uk.ac.ox.well.t2d.async.parser;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;

/**
 * Loads all the cell entries, for any single line, into
 * a dynamic collection instance.
 */
public class LineParser extends TableParser
{

  /**
   * Loads each cell value into a list.
   */
  public LineParser() {
    // The list factory is required: setReuse casts the payload manager to CollectionFactory.
    setPayloadManager( new CollectionFactory.ListFactory() );
  }

  /**
   * Sets the reuse flag for the underlying list factory.
   *
   * @param   reuseLists  use one list over and over?
   *
   * @see CollectionFactory#setReuse(boolean)
   */
  public void setReuse(boolean reuseLists) {
    ((CollectionFactory) getPayloadManager()).setReuse( reuseLists );
  }

  /**
   * Returns a parsing logic with no cell separator, so each
   * whole line is read as a single cell.
   */
  @Override
  protected TableParsingLogic newLogic() {
    // Tabs and spaces stay inside the cell text.
    return new LineParsingLogic();
  }

  /**
   * Creates a {@link CollectionLoader} handler, which
   * loads each value into a single collection.
   */
  @Override
  protected TableCellHandler newHandler() {
    return new CollectionLoader();
  }

  /**
   * Stores each cell value into the same collection.
   */
  public class CollectionLoader extends TableCellHandlerBase
  {
    @Override
    public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Object po)
        throws Exception
    {
      Collection payload = (Collection) po;

      // Each call adds one element holding a whole line.
      payload.add( cellData.toString() );

      return false;
    }
  }


}
