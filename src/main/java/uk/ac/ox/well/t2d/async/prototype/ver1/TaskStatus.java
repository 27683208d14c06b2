package uk.ac.ox.well.t2d.async.prototype.ver1;

/**
 * ongoing : more data is available
 * complete : the stream is exhausted or reading has ended
 * cancel : the work has been abandoned
 */
public enum TaskStatus {
    /**
     * read returns only ONGOING or COMPLETE; CANCEL is the status that routes to a sink's cancel.
     */
    ONGOING, COMPLETE, CANCEL
}
