/*
 * Creates, resets and closes bucket payloads. By default reset keeps the payload, while
 * DisposablePayloadManager replaces it with a new one.
 */
package uk.ac.ox.well.t2d.async.processors;

public abstract class PayloadManager<PO> {
    public abstract PO newPayload();

    public PO resetPayload(PO p) {
        return p;
    }


    public void closePayload(PO p) {
    }

    public abstract static class DisposablePayloadManager<PO>
            extends PayloadManager<PO> {
        public PO resetPayload(PO p) {
            return newPayload();
        }
    }
}
