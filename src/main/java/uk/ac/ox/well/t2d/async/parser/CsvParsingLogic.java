package uk.ac.ox.well.t2d.async.parser;

/**
 * Provides separator logic for delimited text files where cells
 * are generally separated by a single character -- tab-delimited
 * or comma-delimited, for example.
 * <p>
 * Provides a default value of tab ('\t'), and allows setting
 * the separator character to any value.
 *
 * @see #DEFAULT_CHAR
 * @see #getCellSeparator()
 * @see #setCellSeparator(char)
 */
public class CsvParsingLogic extends TableParsingLogic
{

  /** The default cell separator character. */
  public static final char DEFAULT_CHAR = '\t';


  /** The cell separator character.   Defaults to {@link #DEFAULT_CHAR} ('\t'). */
  private char cellSeparator;

  /**
   * Creates a parser with the default, 'tab' ('\t'), cell separator.
   *
   * @see #DEFAULT_CHAR
   */
  public CsvParsingLogic() {
    // Tab is used until setCellSeparator is called.
    cellSeparator = DEFAULT_CHAR;
  }

  /**
   * Sets the cell separator character.  Returns this parsing logic
   * to allow method chaining.
   *
   * @param   sep the cell separator character.
   *
   * @return  this parser
   *
   * @see #getCellSeparator()
   */
  public CsvParsingLogic setCellSeparator(char sep) {
    // Set this before parsing starts; clear keeps the value, so it persists across contracts.
    cellSeparator = sep;
    return this;
  }

  /**
   * Retrieves the cell separator character.
   *
   * @return  the cell separator character, or '\t' by default.
   *
   * @see #DEFAULT_CHAR
   */
  public char getCellSeparator() {
    return cellSeparator;
  }

  /**
   * Clears the parsing state.  The cell separator is kept.
   */
  @Override
  public void clear() {
    super.clear();
  }

  /**
   * Does this character represent the end of a cell value?
   *
   * @param   c   the character to test.
   *
   * @return  <tt>true</tt> if the character is the cell separator.
   */
  protected final boolean isSeparatorChar(char c) {
    // A cell ends at any occurrence of this single character; no other character is checked.
    return cellSeparator == c;
  }

}
