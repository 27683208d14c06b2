package uk.ac.ox.well.t2d.async.parser;

/**
 * Parsing logic with no cell separator; each line is read as a single cell.
 */
public class LineParsingLogic extends TableParsingLogic
{

  @Override
  protected final boolean isSeparatorChar(char c) {
    // Never a separator, so a whole line, tabs included, becomes one cell.
    return false;
  }

}
