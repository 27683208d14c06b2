package uk.ac.ox.well.t2d.async.genotype.affymetrix;

/**
 * Placeholder for a parser of the Command Console file format.
 */
public class CommandConsoleFormatParser
{
}
