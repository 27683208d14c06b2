/*
 * Lets a component be given the executor service it runs on and a bucket count.
 */
package uk.ac.ox.well.t2d.async;

import java.util.concurrent.ExecutorService;

public interface Configurable {
    public void setExecutorService(ExecutorService es);
    void setBucketCount(int i);
}
