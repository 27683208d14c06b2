/*
 * Conveyor that decodes bed byte buffers into character buffers, using a CharBufferFactory for
 * output payloads; each new context gets a fresh handler from the subclass's newHandler.
 */
package uk.ac.ox.well.t2d.async.ped;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public abstract class BedHandlerParser extends AbstractConveyor<BedHandlerContext, ByteBuffer, CharBuffer> {

	public BedHandlerParser() {
		setPayloadManager(new CharBufferFactory());
	}
	
	public CharBufferFactory getPayloadFactory() {
		return (CharBufferFactory) payloadManager;
	}

	@Override
	protected BedHandlerContext newContext() {
		BedHandlerContext cxt = new BedHandlerContext();
		
		cxt.setHandler(newHandler());
		
		return cxt;
	}

	public abstract BedHandler newHandler();
}
