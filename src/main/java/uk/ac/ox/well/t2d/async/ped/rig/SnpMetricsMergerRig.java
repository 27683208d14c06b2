/*
 * Merges SNP metrics read from several files into one written list. Contracts enter at
 * CollectionSerializer, then flow through PathFinder and ParallelMultiplexer into an asynchronous
 * reader. From there they pass through CharacterDecoder and SnpMetricsReader, then a Demultiplexer
 * into SnpMetricsMerger. ListWriter, CharacterEncoder and the file writer follow, and the writer's
 * output goes to the external processor. Two disabled Reporters sit in the chain as taps, one
 * before the decoder and one before the Demultiplexer.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.io.PathFinder;
import uk.ac.ox.well.t2d.async.parser.ListWriter;
import uk.ac.ox.well.t2d.async.ped.SnpMetrics;
import uk.ac.ox.well.t2d.async.ped.SnpMetricsMerger;
import uk.ac.ox.well.t2d.async.ped.SnpMetricsReader;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.processors.Reporter;

public class SnpMetricsMergerRig<PO> implements Node, Processor {
	protected int bucketCount = 3;
	protected int capacity = 20000;
	protected ExecutorService serv;

	protected CollectionSerializer cs = new CollectionSerializer<>();
	protected PathFinder pf = new PathFinder();
	protected ParallelMultiplexer mx = new ParallelMultiplexer();
	protected AsynchronousFileChannelReader cr = new AsynchronousFileChannelReader();
	protected CharacterDecoder cd = new CharacterDecoder();
	protected SnpMetricsReader smr = new SnpMetricsReader();
	/**
	 * The stages from here down are created in the constructor rather than at their declarations.
	 */
	protected Demultiplexer dpx;
	protected SnpMetricsMerger smm;
	protected ListWriter<SnpMetrics> lw;
	protected CharacterEncoder ce;
	protected AsynchronousFileChannelWriter cw;
	/**
	 * Labelled "Demultiplexer" because it sits just before dpx.
	 */
	protected Reporter rpt1 = new Reporter("Demultiplexer");
	protected Reporter rpt2;

	/**
	 * Both reporters are disabled here and stay that way unless a caller changes them.
	 */
	public SnpMetricsMergerRig() {
		rpt1.setEnabled(false);
		rpt2 = new Reporter("CharDecoder");
		rpt2.setEnabled(false);
		dpx = new Demultiplexer<>();
		smm = new SnpMetricsMerger();
		lw = new ListWriter<>();
		ce = new CharacterEncoder();
		cw = new AsynchronousFileChannelWriter();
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
		// mx, rpt1 and rpt2 are not given the bucket count or executor; every other stage gets
		// both.
		pf.setBucketCount(bucketCount);
		cs.setBucketCount(bucketCount);
		cr.setBucketCount(bucketCount);
		cd.setBucketCount(bucketCount);
		smr.setBucketCount(bucketCount);
		smm.setBucketCount(bucketCount);
		lw.setBucketCount(bucketCount);
		ce.setBucketCount(bucketCount);
		cw.setBucketCount(bucketCount);
		pf.setExecutorService(serv);
		cs.setExecutorService(serv);
		cr.setExecutorService(serv);
		cd.setExecutorService(serv);
		smr.setExecutorService(serv);
		smm.setExecutorService(serv);
		lw.setExecutorService(serv);
		ce.setExecutorService(serv);
		cw.setExecutorService(serv);
		cs.setProcessor(pf);
		pf.setProcessor(mx);
		mx.setProcessor(cr);
		// rpt2, labelled "CharDecoder", sits between the file reader and the decoder, and rpt1
		// sits between the metrics reader and dpx.
		cr.setProcessor(rpt2);
		rpt2.setProcessor(cd);
		cd.setProcessor(smr);
		smr.setProcessor(rpt1);
		rpt1.setProcessor(dpx);
		dpx.setProcessor(smm);
		smm.setProcessor(lw);
		lw.setProcessor(ce);
		ce.setProcessor(cw);
		// Commence follows the order of the chain; the two reporters are linked in but not
		// commenced here.
		cs.commence();
		pf.commence();
		mx.commence();
		cr.commence();
		cd.commence();
		smr.commence();
		dpx.commence();
		smm.commence();
		lw.commence();
		ce.commence();
		cw.commence();
	}

	@Override
	public void close() {
		// Close also runs from the entry stage to the writer, and the reporters are not closed
		// here.
		cs.close();
		pf.close();
		mx.close();
		cr.close();
		cd.close();
		smr.close();
		dpx.close();
		smm.close();
		lw.close();
		ce.close();
		cw.close();
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		cs.consume(c, bin, endOfInput);
	}

	@Override
	public void setProcessor(Processor processor) {
		// The external processor receives whatever the file writer forwards.
		cw.setProcessor(processor);
	}
}
