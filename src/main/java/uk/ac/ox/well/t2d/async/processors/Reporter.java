/*
 * Pass-through node that prints the contract id, the bucket hash code and the end-of-input flag to
 * standard output when enabled, then forwards the call to the next processor.
 */
package uk.ac.ox.well.t2d.async.processors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;

public class Reporter
        implements Processor, Node {
    protected Logger logger;
    protected Processor processor;
    protected String name;
    protected boolean enabled;

    public Reporter(String nom) {
        this.name = nom;
        this.enabled = true;
        this.processor = null;
        this.logger = LoggerFactory.getLogger(getClass());
    }

    /**
     * Returns this so that enabling can be chained after construction.
     */
    public Reporter setEnabled(boolean e) {
        this.enabled = e;

        return this;
    }

    public void setProcessor(Processor p) {
        this.processor = p;
    }

    public void commence() {
    }

    public void close() {
    }

    /**
     * processor starts as null, so setProcessor has to be called before the first consume.
     */
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (this.enabled) {
            System.out.format("Reporter %s: Contract %s, Bucket %s, EndOfInput %s: \n", this.name, c.getId(), bin.hashCode(), endOfInput);
        }

        this.processor.consume(c, bin, endOfInput);
    }
}
