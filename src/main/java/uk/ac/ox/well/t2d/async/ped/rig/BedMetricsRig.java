/*
 * Loads BED data with BedDataLoader and multicasts its buffers to every parser added through
 * addBedParser. All parsers feed one ListWriterBlock, whose output passes through a Demultiplexer
 * of digest results to the external processor. Bucket count, capacity and executor are stored by
 * the setters and applied in commence.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.io.ByteBufferMulticaster;
import uk.ac.ox.well.t2d.async.io.MessageDigester;
import uk.ac.ox.well.t2d.async.io.SubContractor;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class BedMetricsRig implements Node, Processor {
	protected int bucketCount = 3;
	protected int capacity = 20000;
	protected ExecutorService serv;

	BedDataLoader bdl = new BedDataLoader();
	ByteBufferMulticaster bbm = new ByteBufferMulticaster();
	ListWriterBlock lwb = new ListWriterBlock();
	/**
	 * This is the exit stage; setProcessor links the external consumer here.
	 */
	Demultiplexer<MessageDigester.MessageDigestResult> dm = new Demultiplexer<>();

	public void setBucketCount(int bc) {
		bucketCount = bc;
	}

	public void setBufferCapacity(int c) {
		capacity = c;
	}

	public void setExecutorService(ExecutorService es) {
		serv = es;
	}

	/**
	 * Registers the parser with the multicaster and points it at the shared list writer. It
	 * commences the parser at once using the current bucketCount and serv, so those setters must
	 * be called before any parser is added.
	 */
	public void addBedParser(AbstractConveyor ac, SubContractor sc) {
		bbm.addProcessor(ac, sc);
		ac.setProcessor(lwb);
		ac.setBucketCount(bucketCount);
		ac.setExecutorService(serv);
		ac.commence();
	}

	@Override
	public void commence() {
		// Because the multicaster becomes the loader's downstream processor, bdl.commence and
		// bdl.close also start and close bbm.
		bdl.setProcessor(bbm);
		bdl.setExecutorService(serv);
		bdl.setBufferCapacity(capacity);
		bdl.setBucketCount(bucketCount);
		lwb.setExecutorService(serv);
		lwb.setBufferCapacity(capacity);
		lwb.setBucketCount(bucketCount);
		lwb.setProcessor(dm);
		bdl.commence();
		bbm.commence();
		lwb.commence();
		dm.commence();
	}

	@Override
	public void close() {
		// Stages are closed from the exit back to the loader, the reverse of the order they were
		// commenced in.
		dm.close();
		lwb.close();
		bbm.close();
		bdl.close();
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		bdl.consume(c, bin, endOfInput);
	}

	@Override
	public void setProcessor(Processor processor) {
		dm.setProcessor(processor);
	}
}
