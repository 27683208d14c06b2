/*
 * poll hands out a command, requeue puts it back in front, and complete reports it finished.
 */
package uk.ac.ox.well.t2d.async.processors;

import uk.ac.ox.well.t2d.async.Command;

public interface CommandQueue<PI> {
    public abstract void queue(Command<PI> cmd);

    public abstract Command<PI> poll();

    public abstract void requeue(Command<PI> cmd);

    public abstract void complete(Command<PI> cmd);
}
