/*
 * Lets a caller write pending output into CharBuffers piece by piece, checking hasNext before each
 * writeNext.
 */
package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;

public interface WriteIterator {
    public boolean hasNext();
    public void writeNext(CharBuffer cb);
}
