/*
 * Runs preRun, the wrapped Runnable and then postRun, with empty hooks for subclasses to override.
 */
package uk.ac.ox.well.t2d.async.prototype.ver2;

public class RunnableWrapper implements Runnable {

  /**
   * Instance of a Runnable
   */
  protected Runnable runnable;

  public RunnableWrapper() {

  }

  public RunnableWrapper(Runnable r) {
    runnable = r;
  }

  public Runnable getRunnable() {
    return runnable;
  }

  public void setRunnable(Runnable r) {
    runnable = r;
  }

  public void preRun() {

  }

  public void postRun() {

  }

  @Override
  public void run() {
    preRun();
    // The runnable must be set by the constructor or the setter first. If it throws, postRun is
    // not called.
    getRunnable().run();
    postRun();
  }
}
