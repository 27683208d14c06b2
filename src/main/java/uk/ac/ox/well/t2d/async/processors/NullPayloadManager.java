/*
 * Supplies null as every new payload and leaves payloads unchanged on reset.
 */
package uk.ac.ox.well.t2d.async.processors;

public class NullPayloadManager<PO> extends PayloadManager<PO> {
    public PO newPayload() {
        return null;
    }

    public PO resetPayload(PO p) {
        return p;
    }
}
