package uk.ac.ox.well.t2d.async.contracts;

/**
 * Interface for alerting (delivering payload) when a {@link PrimaryContract} fully completes.
 *
 * @param <P> Payload type of the result.
 */
public interface CompletionHandler<P> {
  /**
   * Called on the thread that completes or fails the contract, and again on each later call to
   * completed.
   */
  public void completed(PrimaryContract c);
}
