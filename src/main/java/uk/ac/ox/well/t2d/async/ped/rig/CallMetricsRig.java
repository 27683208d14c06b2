/*
 * Runs a caller-supplied metrics parser through ListWriter and CharacterEncoder, then through an
 * output-path formatter, then into an asynchronous file writer. setMetricParser and setSuffixOut
 * must be called before commence, and settings made before then reach the parser, the list writer,
 * the encoder and the writer. The formatter sets IOProperties.OUT_PATH on each contract to its
 * IOProperties.OUT_STEM plus "." plus suffixOut.
 */
package uk.ac.ox.well.t2d.async.ped.rig;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.parser.ListWriter;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

public class CallMetricsRig implements Node, Processor {
	/**
	 * Read each time a contract reaches the formatter, so a null suffix produces a path ending in
	 * ".null".
	 */
	protected String suffixOut;
	protected int bucketCount = 3;
	protected int capacity = 20000;
	protected ExecutorService serv;

	protected AbstractConveyor metricsParser;
	protected ListWriter lw = new ListWriter<>();
	protected CharacterEncoder ce = new CharacterEncoder();
	protected OutputPathFormatter opf = new OutputPathFormatter();
	protected AsynchronousFileChannelWriter cw = new AsynchronousFileChannelWriter();

	public void setSuffixOut(String sfx) {
		suffixOut = sfx;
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

	public void setMetricParser(AbstractConveyor ac) {
		metricsParser = ac;
	}

	@Override
	public void commence() {
		metricsParser.setBucketCount(bucketCount);
		lw.setBucketCount(bucketCount);
		ce.setBucketCount(bucketCount);
		cw.setBucketCount(bucketCount);
		metricsParser.setExecutorService(serv);
		lw.setExecutorService(serv);
		ce.setExecutorService(serv);
		cw.setExecutorService(serv);
		metricsParser.setProcessor(lw);
		lw.setProcessor(ce);
		// The formatter sits between the encoder and the writer, so every contract that reaches cw
		// already carries IOProperties.OUT_PATH.
		ce.setProcessor(opf);
		opf.setProcessor(cw);
		metricsParser.commence();
		lw.commence();
		ce.commence();
		cw.commence();
	}

	@Override
	public void close() {
		metricsParser.close();
		lw.close();
		ce.close();
		cw.close();
	}

	@Override
	public void consume(Contract c, Bucket bin, boolean endOfInput) {
		metricsParser.consume(c, bin, endOfInput);
	}

	@Override
	public void setProcessor(Processor processor) {
		cw.setProcessor(processor);
	}

	/**
	 * Gets no bucket count or executor and needs none: it changes the contract and passes the same
	 * bucket on in the calling thread. Its commence and close do nothing.
	 */
	public class OutputPathFormatter implements Node, Processor {
		Processor p;

		@Override
		public void setProcessor(Processor processor) {
			p = processor;
		}

		@Override
		public void commence() {
		}

		@Override
		public void close() {
		}

		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			// With OUT_STEM "run1" and suffixOut "metrics", the built path is run1.metrics.
			String s = (String) c.get("IOProperties.OUT_STEM");
			StringBuilder sb = new StringBuilder();
			sb.append(s);
			sb.append(".");
			sb.append(suffixOut);
			Path path = Paths.get(sb.toString());
			c.put("IOProperties.OUT_PATH", path);
			// Passes the same contract, bucket and end-of-input flag unchanged, apart from the
			// added path.
			p.consume(c, bin, endOfInput);
		}
	}
}
