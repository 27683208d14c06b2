/*
 * Base for parsers that take one byte at a time. next consumes a byte and returns true when the
 * field is complete, and isActive says whether more bytes are wanted. index counts the bytes
 * taken, and reset sets it back to zero for reuse.
 */
package uk.ac.ox.well.t2d.async.bin;

public abstract class ByteHandler {

    protected String label = null;

    protected int index = 0;

    public ByteHandler initialize(){
        return this;
    }

    public ByteHandler reset(){
        index = 0;
        return this;
    }

    public ByteHandler setLabel( final String lbl ){
        label = lbl;
        return this;
    }

    public abstract boolean isActive();
    public abstract boolean next( byte b )
        throws Exception;

    public int getIndex() {
        return index;
    }

    public String getLabel() {
        return label;
    }
}
