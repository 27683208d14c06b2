/*
 * Processor that takes PI payloads and forwards PO payloads to a downstream processor.
 */
package uk.ac.ox.well.t2d.async;

public interface Node<PI,PO> extends Processor<PI> {
    void setProcessor(Processor<PO> processor);
}
