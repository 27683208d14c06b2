package uk.ac.ox.well.t2d.async.ped;

import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;

/**
 * Splits table lines into cells at any character that Character.isWhitespace accepts, such as
 * spaces and tabs.
 */
public class WhiteSpaceParsingLogic extends TableParsingLogic {
    @Override
    protected final boolean isSeparatorChar(char c) {
        return Character.isWhitespace(c);
    }
}
