package uk.ac.ox.well.t2d.async.parser.csv;

/**
 * This class implements a simple one-character look-behind state machine for a CSV file, described below:
 * <ul><li>Add a qualifier at the beginning of a field to escape delimiters, carriage returns and new lines. </li>
 * <li>A qualifier is escaped with another qualifier.</li>
 * <li>The delimiter, carriage return, or new line immediately after an unescaped qualifier ends a quoted field.</li>
 * </ul>
 * Corrolaries:
 * <ul>
 * <li>A qualifier that does not begin a field (or record) is treated as content outside of quoted fields.</li>
 * </ul>
 * Other:
 * <ul><li>Leading and trailing whitespace is preserved.</li>
 * </ul>
 */
public class CsvScanner {
    public static final char NUL = '\000';
    public static final char CR = '\r';
    public static final char LF = '\n';

    public enum Result { Content, EndOfField, EndOfLine, qEndOfField, qEndOfLine, Nothing };

    private char delimiter;
    private char qualifier;
    private char previousChar;
    private char currentChar;
    private boolean withinQuote;

    /**
     * With delimiter and qualifier left NUL, no quoted field opens and no EndOfField is returned,
     * so only line endings are reported.
     */
    public CsvScanner() {
        this.delimiter = NUL;
        this.qualifier = NUL;
        withinQuote = false;
    }

    public CsvScanner(char dltr, char qual) {
        // A qualifier equal to the delimiter is rejected because one character cannot both open a
        // quote and end a field.
        if (NUL == dltr || (qual == dltr)) {
            throw new RuntimeException("Delimiter or Qualifier cannot be NUL");
        }
        this.delimiter = dltr;
        this.qualifier = qual;
        withinQuote = false;
    }

    /**
     * Clears the scanner so that is can be used on another stream.
     */
    public void clear() {
        clearChars();
        withinQuote = false;
    }

    protected void clearChars() {
        previousChar = NUL;
        currentChar = NUL;
    }

    /**
     * Only the current and previous characters are kept, so each result depends on this
     * one-character look-behind.
     */
    public Result handleCharacter(char c) {
        previousChar = currentChar;
        currentChar = c;

        if (withinQuote) {
            return handleQuoted();
        }

        return handleNormal();
    }

    protected Result handleNormal() {
        // Qualifier at the beginning of a field marks it as a Quote field.
        if (NUL != qualifier
                && NUL != delimiter
                && (previousChar == delimiter || previousChar == NUL || previousChar == CR || previousChar == LF)
                && currentChar == qualifier)
        {
            withinQuote = true;
            // Clearing stops the opening qualifier from pairing with the next qualifier as an
            // escape, so an empty quoted field closes.
            clearChars();
            return Result.Nothing;
        }

        // New lines directly after a carriage return are ignored.
        if (LF == currentChar && CR == previousChar) {
            return Result.Nothing;
        }

        // Carriage returns and new lines end lines if not immediately following an escape qualifier (handled elsewhere).
        if (CR == currentChar || LF == currentChar) {
            return Result.EndOfLine;
        }

        // End of Field
        if (NUL != delimiter && currentChar == delimiter) {
            return Result.EndOfField;
        }

        // Else, it's normal content.
        return Result.Content;
    }

    protected Result handleQuoted() {
        // Escape!
        if (currentChar == qualifier && previousChar == qualifier)
        {
            // Clearing stops the second qualifier of an escaped pair from escaping or closing with
            // the next character. For example, in a quoted field three qualifiers then a delimiter
            // give one content qualifier and then qEndOfField.
            clearChars();
            return Result.Content;
        }

        // Delimiter right after an escape qualifier is EndOfField, and within-quote state is reset.
        if (currentChar == delimiter && previousChar == qualifier)
        {
            withinQuote = false;
            return Result.qEndOfField;
        }

        // New Line or Carriage Return directly after an escape qualifier is EndOfLine, and within-quote state is reset.
        if ((currentChar == CR || currentChar == LF) && previousChar == qualifier)
        {
            withinQuote = false;
            return Result.qEndOfLine;
        }

        // A qualifier not yet known to be escaped or closing produces Nothing for now.
        if (currentChar == qualifier)
        {
            // The qualifier is held back as Nothing because the next character decides whether it
            // escapes, closes the field or is dropped.
            return Result.Nothing;
        }

        // The held-back qualifier is not emitted again and the quote stays open. Only the current
        // character is content.
        if (previousChar == qualifier)
        {
            return Result.Content;
        }

        // Done checking qualifiers.  Anything else is Content.
        return Result.Content;
    }

    /**
     * @return CSV Delimiter character (NUL = no delimiter)
     */
    public char getDelimiter() {
        return delimiter;
    }

    /**
     * @param delimiter CSV Delimiter character to set
     */
    public void setDelimiter(char delimiter) {
        if (NUL == delimiter) {
            throw new RuntimeException("Delimiter cannot be NUL");
        }

        this.delimiter = delimiter;
    }

    /**
     * @return CSV Qualifier character
     */
    public char getQualifier() {
        return qualifier;
    }

    /**
     * @param qualifier CSV Qualifier Character
     */
    public void setQualifier(char qualifier) {
        if (NUL == qualifier) {
            throw new RuntimeException("Qualifier cannot be NUL");
        }

        this.qualifier = qualifier;
    }

}
// end of class CsvScanner
