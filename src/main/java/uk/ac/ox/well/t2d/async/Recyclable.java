/*
 * Object that can be handed back for reuse; the recycle call may be interrupted.
 */
package uk.ac.ox.well.t2d.async;

public interface Recyclable {
    void recycle()
    throws InterruptedException;
}
