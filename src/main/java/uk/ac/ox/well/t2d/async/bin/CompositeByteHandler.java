/*
 * Chains child handlers so that each one consumes bytes in the order it was added. The composite
 * completes when every child has finished.
 */
package uk.ac.ox.well.t2d.async.bin;

import java.util.Collections;
import java.util.Stack;

public class CompositeByteHandler extends ByteHandler {

    protected Stack<ByteHandler> stack = new Stack<ByteHandler>();

    @Override
    public ByteHandler initialize(){

        for( ByteHandler bh : stack )
            bh.initialize();

        // Pushing leaves the last-added handler on top, and reversing puts the first-added one on
        // top. Call this exactly once after adding, because a second call reverses the order
        // again.
        Collections.reverse( this.stack );

        return this;
    }

    public CompositeByteHandler addHandler( ByteHandler bh ){
        stack.push( bh );
        return this;
    }

    @Override
    public boolean isActive() {
        return ! stack.isEmpty();
    }

    @Override
    public boolean next(byte b) throws Exception {

        ++index;
        if( ! stack.empty() ) {
            if( stack.peek().next( b ) )
                stack.pop();
        }

        // Pops children that want no bytes, such as a zero-length array handler, so the next byte
        // goes to a handler that needs it.
        while( ! stack.empty() ){
            if( stack.peek().isActive() )
                break;
            else
                stack.pop();
        }

        // Finished children are popped and gone, so the composite cannot be reused without adding
        // them again.
        if( stack.isEmpty() ) {
            complete();
            return true;
        }

        return false;
    }

    public void complete() {}
}
