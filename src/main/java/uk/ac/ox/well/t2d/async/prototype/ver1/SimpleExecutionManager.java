/*
 * Gives every service the one executor passed at construction, whichever service is asked about.
 */
package uk.ac.ox.well.t2d.async.prototype.ver1;

import java.util.concurrent.Executor;

public class SimpleExecutionManager implements ExecutionManager {

    Executor exe;
    
    public SimpleExecutionManager(Executor exe) {
        this.exe = exe;
    }
    
    @Override
    public Executor getExecutor(Service service) {
        return exe;
    }
    
}
