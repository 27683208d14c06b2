/*
 * Hides a fixed five-stage chain behind one node: BimFamLoader, BedMetadataWriter, BedStemReader,
 * PathFinder, then AsynchronousFileChannelReader, whose ByteBuffers go to the processor given to
 * setProcessor. The setters only store values, and commence pushes them into every stage and links
 * the chain, so settings must be made before commence. consume hands each contract to the head of
 * the chain.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Configurable;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.BufferConfigurable;
import uk.ac.ox.well.t2d.async.io.PathFinder;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.ped.BimFamLoader;

public class BedDataLoader implements Node<Object, ByteBuffer>, Configurable, BufferConfigurable {
	/**
	 * These defaults apply unless the setters are called before commence.
	 */
	protected int bucketCount = 3;
	protected int capacity = 20000;
	protected ExecutorService serv;

	protected BimFamLoader bfl = new BimFamLoader();
	protected BedMetadataWriter bmw = new BedMetadataWriter();
	protected BedStemReader pl = new BedStemReader();
	protected PathFinder pf = new PathFinder();
	protected AsynchronousFileChannelReader cr = new AsynchronousFileChannelReader();
	/**
	 * This stays null until setProcessor is called; commence and close skip it when it is null, so
	 * this loader commences and closes its downstream processor.
	 */
	protected Processor<ByteBuffer> bp = null;

	public BedMetadataWriter getBedMetadataWriter() {
		return bmw;
	}

	@Override
	public void setBucketCount(int bc) {
		bucketCount = bc;
	}

	@Override
	public void setBufferCapacity(int c) {
		capacity = c;
	}

	@Override
	public void setExecutorService(ExecutorService es) {
		serv = es;
	}

	@Override
	public void commence() {
		bfl.setBucketCount(bucketCount);
		bmw.setBucketCount(bucketCount);
		pl.setBucketCount(bucketCount);
		pf.setBucketCount(bucketCount);
		cr.setBucketCount(bucketCount);
		bfl.setExecutorService(serv);
		bmw.setExecutorService(serv);
		pl.setExecutorService(serv);
		pf.setExecutorService(serv);
		cr.setExecutorService(serv);
		// Buffer capacity is passed only to the file reader; the other stages receive just the
		// bucket count and executor.
		cr.setBufferCapacity(capacity);
		bfl.setProcessor(bmw);
		bmw.setProcessor(pl);
		pl.setProcessor(pf);
		pf.setProcessor(cr);
		if (null != bp) {
			cr.setProcessor(bp);
		}
		bfl.commence();
		pl.commence();
		bmw.commence();
		pf.commence();
		cr.commence();
		if (null != bp) {
			bp.commence();
		}
	}

	@Override
	public void close() {
		bfl.close();
		bmw.close();
		pl.close();
		pf.close();
		cr.close();
		if (null != bp) {
			bp.close();
		}
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		bfl.consume(c, bin, endOfInput);
	}

	@Override
	public void setProcessor(Processor<ByteBuffer> processor) {
		// The processor is linked to the reader immediately and also stored, so commence links it
		// again and starts it.
		bp = processor;
		cr.setProcessor(processor);
	}

	/**
	 * Sets the property key "BedParsingContext.BedMetadataIn"; everything else comes from
	 * MetadataWriter.
	 */
	public class BedMetadataWriter extends MetadataWriter {
		public BedMetadataWriter() {
			setPropertyKey("BedParsingContext.BedMetadataIn");
		}
	}

	/**
	 * Reads the stem stored under "BimFamLoader.Stem" and replaces it with the BED file name.
	 */
	public static class BedStemReader extends MetadataReader {
		public BedStemReader() {
			setPropertyKey("BimFamLoader.Stem");
		}

		@Override
		public Object processMetadata(Contract c, Object md) {
			return (String) md + ".bed";
		}
	}
}
