/*
 * Logs the payload and contract id at info level when enabled, then forwards the bucket unchanged
 * to the next processor in every case.
 */
package uk.ac.ox.well.t2d.async.processors;

import java.util.Formatter;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;

public class PayloadReporter
        extends Reporter {
    public PayloadReporter(String nom) {
        super(nom);
    }

    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        if (this.enabled) {
            Formatter f = new Formatter();
            f.format("%s: Payload: %s, on Contract: %s", new Object[]{this.name, bin.getPayload(), c.getId()});
            this.logger.info(f.toString());
        }

        this.processor.consume(c, bin, endOfInput);
    }
}
