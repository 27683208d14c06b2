/*
 * Streams BED data through a BedHandlerParser, encodes the parser's output as characters and
 * writes it asynchronously. The chain is BedDataLoader, then the parser, then CharacterEncoder,
 * then AsynchronousFileChannelWriter, then an optional external processor. setParser must be
 * called before commence, because commence calls the parser directly and would throw
 * NullPointerException if none was set.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.ped.BedHandlerParser;

public class BedTransformerRig<PO> implements Node, Processor {
	protected int bucketCount = 3;
	protected int capacity = 20000;
	protected ExecutorService serv;

	protected BedDataLoader bdl = new BedDataLoader();
	/**
	 * Stays null from the constructor until setParser supplies one.
	 */
	protected BedHandlerParser bp;
	protected CharacterEncoder ce = new CharacterEncoder();
	protected AsynchronousFileChannelWriter cw = new AsynchronousFileChannelWriter();

	public BedTransformerRig() {
		bp = null;
	}

	public void setParser(BedHandlerParser psr) {
		bp = psr;
	}

	public void setBucketCount(int bc) {
		bucketCount = bc;
	}

	public void setBufferCapacity(int c) {
		capacity = c;
	}

	public void setExecutorService(ExecutorService es) {
		serv = es;
	}

	@Override
	public void commence() {
		bdl.setBucketCount(bucketCount); // BedDataLoader
		bp.setBucketCount(bucketCount); // BedHandlerParser
		ce.setBucketCount(bucketCount); // CharacterEncoder
		cw.setBucketCount(bucketCount); // AsynchronousFileChannelWriter
		bdl.setExecutorService(serv);
		bp.setExecutorService(serv);
		ce.setExecutorService(serv);
		cw.setExecutorService(serv);
		// Linking the parser to the loader makes bdl.commence and bdl.close also start and close
		// it, in addition to the explicit calls below.
		bdl.setProcessor(bp);
		bp.setProcessor(ce);
		ce.setProcessor(cw);
		bdl.commence();
		bp.commence();
		ce.commence();
		cw.commence();
	}

	@Override
	public void close() {
		bdl.close();
		bp.close();
		ce.close();
		cw.close();
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		bdl.consume(c, bin, endOfInput);
	}

	@Override
	public void setProcessor(Processor processor) {
		// The external processor receives whatever the file writer forwards.
		cw.setProcessor(processor);
	}
}
