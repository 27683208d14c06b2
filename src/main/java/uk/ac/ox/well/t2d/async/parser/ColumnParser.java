package uk.ac.ox.well.t2d.async.parser;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

/**
 * Extracts a single column value from a table and stores in a collection.
 * The column number is set using property {@link #columnNumber}.
 */
public class ColumnParser extends TableParser
{
  /** The column number to extract.  Starts with 1 as the <em>first</em> column. */
  int columnNumber;

  public ColumnParser() {
    this(1);
  }

  public ColumnParser(int colNo) {
    columnNumber = colNo;
  }

  @Override
  protected TableParsingLogic newLogic() {
    // Cells are split on whitespace rather than a single separator character.
    return new WhiteSpaceParsingLogic();
  }

  @Override
  protected TableCellHandler newHandler() {
    return new ColumnLoader();
  }

  /**
   * Stores the desired column entry into a collection.
   */
  public class ColumnLoader extends TableCellHandlerBase
  {
    @Override
    public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Object po)
        throws Exception
    {
      Collection payload = (Collection) po;

      // Column numbers start at 1, so column 0, or a number past the last column, adds nothing.
      if (meta.getColumnNumber() == columnNumber) {
        // toString copies the cell, so the stored value does not share the parse array.
        payload.add(cellData.toString());
      }

      // False is returned for every cell, whether or not it was kept.
      return false;
    }

  }

  /**
   * List-Based column loader factory.
   */
  public static class ListLdrBlock extends MdataLdrBlock
  {
    public ListLdrBlock() {
      ColumnParser cp = new ColumnParser();
      // Reuse is off so each use gets its own list rather than one shared instance.
      cp.setPayloadManager(new CollectionFactory.ListFactory().setReuse(false));
      setParser(cp);
    }

    public ColumnParser getParser() {
      return (ColumnParser) tableParsr;
    }
  }

  /**
   * Set-Based column loader factory.
   */
  public static class SetLdrBlock extends MdataLdrBlock
  {
    public SetLdrBlock() {
      ColumnParser cp = new ColumnParser();
      cp.setPayloadManager(new CollectionFactory.SetFactory().setReuse(false));
      setParser(cp);
    }

    public ColumnParser getParser() {
      return (ColumnParser) tableParsr;
    }
  }
}
