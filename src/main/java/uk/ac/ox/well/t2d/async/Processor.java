/*
 * Stage that receives buckets of P under a contract, with done marking the last one. commence and
 * close are start and end hooks.
 */
package uk.ac.ox.well.t2d.async;

public interface Processor<P> {
    public void commence();
    public void close();
    public void consume(Contract c, Bucket<P> b, boolean done);
}
