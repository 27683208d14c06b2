package uk.ac.ox.well.t2d.async.genotype.affymetrix;

/**
 * Exception signalling badly formatted Command Console data.
 *
 */
public class CommandConsoleFormatException extends Exception
{
    /**
     * This has no message and no cause, so getMessage returns null.
     */
    public CommandConsoleFormatException()
    {
    }

    /**
     * @param msg
     */
    public CommandConsoleFormatException(String msg)
    {
        super(msg);
    }

    /**
     * @param msg
     * @param t
     */
    public CommandConsoleFormatException(String msg, Throwable t)
    {
        super(msg, t);
    }
}
