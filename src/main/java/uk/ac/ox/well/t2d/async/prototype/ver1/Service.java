package uk.ac.ox.well.t2d.async.prototype.ver1;

/**
 *
 * The four primary methods reflect a state machine:
 * 1. waiting for work
 * 2. working, accepting new work on reaching work step end
 * 3. closed
 * 4. cancelled
 */
public interface Service<O>
{
    /**
     * ShuttleService creates its shuttles here, so for that service commence must come before
     * consumption starts.
     */
    void commence();
    
    /*
     * Note that the contract for consume assumes that the previous service has signaled when it has produced, as
     * designated by a consume call to this service.
     */
    void consume(O object);
       
    void complete();
    
    void cancel();
}
