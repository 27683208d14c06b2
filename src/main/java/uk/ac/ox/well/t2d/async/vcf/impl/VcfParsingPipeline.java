/*
 * Finds gzip-compressed VCF files under a directory, then reads, decompresses, decodes, parses,
 * re-encodes and writes their contents to one .tped output file. run() checks the sizing fields
 * and creates one fixed thread pool that all stages share. It sets each stage's bucket count and
 * buffer capacity, links the stages into a single chain through setProcessor, and starts them. A
 * Contractor then initiates the work on the directory, passing the output path as metadata, and
 * the pool is shut down afterwards. The setters must be called before run, and a null parser makes
 * run throw a NullPointerException.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import uk.ac.ox.well.t2d.async.contracts.Contractor;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.contracts.SerialMultiplexer;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoder;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.ByteBufferFactory;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.processors.PayloadReporter;
import uk.ac.ox.well.t2d.async.processors.Reporter;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue;

public class VcfParsingPipeline implements Runnable {
    /**
     * Thread count of the pool shared by every stage, so with the default of 3, all the stages
     * compete for three threads.
     */
    private int executorCount = 3;
    /**
     * Passed to setBucketCount of every stage except the demultiplexer and the reporters.
     */
    private int bucketCount = 3;
    /**
     * Applied to each stage's buffer factory, whether it makes byte buffers or char buffers.
     */
    private int bufferCapacity = 100000;
    private String directory;
    private String stem;
    private TableParser vcfParser;

    @Override
    public void run() {

        System.out.format("Running Vcf Pipeline: %d Executors, %d Buckets, %,d Capacity%n", executorCount, bucketCount, bufferCapacity);

        // Zero and negative values are both rejected here, before the thread pool exists, so a bad
        // setting fails without leaving threads running.
        if (bucketCount <= 0) {
            throw new RuntimeException("Bucket Count cannot be zero. Found: " + bucketCount);
        }

        if (executorCount <= 0) {
            throw new RuntimeException("Executor Count cannot be zero. Found: " + executorCount);
        }


        if (bufferCapacity <= 0) {
            throw new RuntimeException("Buffer Capacity cannot be zero. Found: " + bufferCapacity);
        }

        ExecutorService exe = Executors.newFixedThreadPool(getExecutorCount());

        PathScanner ds = new PathScanner();
        ds.setBucketCount(getBucketCount());
        ds.setExecutorService(exe);
        // In a PathMatcher glob, "**" crosses directory boundaries, so files ending in .vcf.gz are
        // matched at any depth below the scanned directory.
        ds.addPattern("glob:**.{vcf.gz}");

        CollectionSerializer<Path> cs = new CollectionSerializer<Path>();
        cs.setExecutorService(exe);
        cs.setBucketCount(getBucketCount());

        SerialMultiplexer mx = new SerialMultiplexer<>();
        mx.setExecutorService(exe);
        mx.setBucketCount(getBucketCount());

        AsynchronousFileChannelReader cr = new AsynchronousFileChannelReader();
        // Each stage's payload manager is cast to a concrete factory so that its capacity can be
        // set, and any other type throws ClassCastException here. The reader, gzip decoder and
        // encoder use byte buffers, while the character decoder and parser use char buffers.
        ByteBufferFactory bbf = (ByteBufferFactory) cr.getPayloadManager();
        bbf.setCapacity(getBufferCapacity());
        cr.setBucketCount(getBucketCount());
        cr.setExecutorService(exe);

        GzipDecoder gzd = new GzipDecoder();
        bbf = (ByteBufferFactory) gzd.getPayloadManager();
        bbf.setCapacity(getBufferCapacity());
        gzd.setBucketCount(getBucketCount());
        gzd.setExecutorService(exe);

        CharacterDecoder cd = new CharacterDecoder();
        CharBufferFactory cbf = (CharBufferFactory) cd.getPayloadManager();
        cbf.setCapacity(getBufferCapacity());
        cd.setBucketCount(getBucketCount());
        cd.setExecutorService(exe);

        // The parser comes from setVcfParser, so when it is unset, the call on the next line
        // throws NullPointerException.
        TableParser sf = getVcfParser();
        cbf = (CharBufferFactory)sf.getPayloadManager();
        cbf.setCapacity(getBufferCapacity());
		sf.setBucketCount(getBucketCount());
        sf.setExecutorService(exe);
		
        CharacterEncoder ce = new CharacterEncoder();
        bbf = (ByteBufferFactory) ce.getPayloadManager();
        bbf.setCapacity(getBufferCapacity());
        ce.setBucketCount(getBucketCount());
        ce.setExecutorService(exe);
		
        // The demultiplexer is given neither a bucket count nor the executor.
        Demultiplexer dx = new Demultiplexer<>();

        AsynchronousFileChannelWriter cw = new AsynchronousFileChannelWriter();
        cw.setBucketCount(getBucketCount());
        cw.setExecutorService(exe);

        // Of the reporters, only this path reporter stays enabled; the other five are switched
        // off.
        Reporter r1 = new PayloadReporter("Path");

        Reporter r2 = new Reporter("Decoder");
        r2.setEnabled(false);

        Reporter r3 = new Reporter("Demultiplexer");
        r3.setEnabled(false);

        Reporter r4 = new Reporter("FileReader");
        r4.setEnabled(false);

        Reporter r5 = new Reporter("Gzip");
        r5.setEnabled(false);

        Reporter r6 = new Reporter("FileWriter");
        r6.setEnabled(false);

        // Chain order: scanner, serializer, r1, multiplexer, reader, r4, gzip, r5, character
        // decoder, r2, parser, encoder, demultiplexer, r3, writer, r6.
        ds.setProcessor(cs);
        cs.setProcessor(r1);
        r1.setProcessor(mx);
        mx.setProcessor(cr);
        cr.setProcessor(r4);
        r4.setProcessor(gzd);
        gzd.setProcessor(r5);
        r5.setProcessor(cd);
        cd.setProcessor(r2);
        r2.setProcessor(sf);
        sf.setProcessor(ce);
        ce.setProcessor(dx);
        dx.setProcessor(r3);
        r3.setProcessor(cw);
        cw.setProcessor(r6);

        // Queue the commands of all files on the parent contract, so the files reach the writer one after another
        ((SerialCommandQueue) cr.getCommandQueue()).setDepth(1);
        ((SerialCommandQueue) gzd.getCommandQueue()).setDepth(1);
        ((SerialCommandQueue) cd.getCommandQueue()).setDepth(1);
        ((SerialCommandQueue) sf.getCommandQueue()).setDepth(1);
        ((SerialCommandQueue) ce.getCommandQueue()).setDepth(1);

        // The end point is r6, the last link of the chain, so the contract's results are whatever
        // reaches that reporter.
        Contractor<Object, AsynchronousFileChannelWriter.FileWriteResult> c = new Contractor<Object, AsynchronousFileChannelWriter.FileWriteResult>();
        c.setStartPoint(ds);
        c.setEndPoint(r6);

        // Stages start from the writer end of the chain back toward the scanner, so the scanner,
        // which is the source of all input, starts last.
        cw.commence();
        dx.commence();
        ce.commence();
        sf.commence();
        gzd.commence();
        cd.commence();
        cr.commence();
        mx.commence();
        cs.commence();
        ds.commence();
		
		// For example, stem "chr1" gives chr1.tped, relative to the working directory, and a null
		// stem gives "null.tped".
		File of = new File(getStem() + ".tped");
		Map<String, Object> meta = new HashMap<String, Object>();
		meta.put("IOProperties.OUT_PATH", of.toPath());

        // Only initiate is timed; the setup work above is excluded.
        long start = System.currentTimeMillis();

        try {
            PrimaryContract<AsynchronousFileChannelWriter.FileWriteResult> pc = c.initiate(getDirectory(), meta);

            long end = System.currentTimeMillis();
            System.out.printf("Parse complete in %,d ms%n", end - start);

			
            if (pc.getResults().isEmpty()) {
                System.out.println("No Result Objects found");
            }
            else {
                // Only the first result is printed, even when the list holds more than one.
                Object result = pc.getResults().get(0);
				System.out.println("Result: " + result);
            }
        }
        catch (InterruptedException ie) {
            // The interrupt is wrapped unchecked because run() cannot throw checked exceptions.
            throw new RuntimeException(ie);
        }
        finally {
            // In finally so that the pool's threads cannot keep the JVM alive after a failure;
            // shutdown lets queued tasks finish rather than interrupting them.
            exe.shutdown();
        }
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

	public String getStem() {
		return stem;
	}

	public void setStem(String stem) {
		this.stem = stem;
	}
	
    public int getExecutorCount() {
        return executorCount;
    }

    /**
     * No check here; run rejects values below one.
     */
    public void setExecutorCount(int executorCount) {
        this.executorCount = executorCount;
    }

    public int getBucketCount() {
        return bucketCount;
    }

    public void setBucketCount(int bucketCount) {
        this.bucketCount = bucketCount;
    }

    public int getBufferCapacity() {
        return bufferCapacity;
    }

    public void setBufferCapacity(int bufferCapacity) {
        this.bufferCapacity = bufferCapacity;
    }

    public TableParser getVcfParser() {
        return vcfParser;
    }

    public void setVcfParser(TableParser vcfParser) {
        this.vcfParser = vcfParser;
    }

}
