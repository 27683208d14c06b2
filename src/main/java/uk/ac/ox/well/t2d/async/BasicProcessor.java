/*
 * Base class for pipeline stages that receive buckets and pass results to a downstream processor
 * held in p. Subclasses supply consume. commence and close do nothing here. setLabel returns this
 * so calls can be chained.
 */
package uk.ac.ox.well.t2d.async;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BasicProcessor implements Processor, Node {
    protected Logger logger;
    protected String label = null;
    protected Processor p;

    public BasicProcessor() {
        logger = LoggerFactory.getLogger(this.getClass());
    }

    public void commence() {}
    public void close() {}

    public void setProcessor(Processor proc) {
        p = proc;
    }

    public Processor getProcessor() {
        return p;
    }

    public Logger getLogger() {
        return logger;
    }

    public BasicProcessor setLabel(String s) {
        this.label = s;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public static class PassThrough extends BasicProcessor {
        @Override
        public void consume(Contract c, Bucket b, boolean done) {
            // Forwards each call unchanged; if setProcessor was never called, p is null and this
            // throws NullPointerException.
            getProcessor().consume(c, b, done);
        }
    }

}
