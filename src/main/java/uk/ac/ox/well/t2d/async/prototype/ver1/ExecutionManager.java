package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.util.concurrent.Executor;

/**
 * Callers ask for an executor per service, so services can share one executor or each have their
 * own.
 */
public interface ExecutionManager {
    /**
     * Return the executor associated with this <code>service</code>.  Implementations are free to return
     * the same executor for any or all services, or return different executors for each service.
     * @param service the service needing an executor
     * @return  a valid executor
     */
    Executor getExecutor(Service service);
}
