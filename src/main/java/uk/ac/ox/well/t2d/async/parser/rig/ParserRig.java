/*
 * Chains a metadata reader, path finder, asynchronous file reader, character decoder and a
 * supplied table parser into one pipeline that acts as a single processor. Input enters through
 * consume at the metadata reader, and the parser's output goes to whatever processor is set on the
 * rig. Bucket count and executor are copied to every stage only at commence, so those setters must
 * be called first, and the table parser must be set before commence, close or setProcessor, since
 * it starts as null.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import java.util.concurrent.ExecutorService;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.io.PathFinder;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.parser.TableParser;

/**
 * ParserRig is a benchmark and performance test setup
 * that wraps a TableParser to check its performance
 * when parsing plain text files.
 *
 * @param <PO> The payload type
 */
public class ParserRig<PO> implements Node, Processor {
    public final static String INPUT_PATH = "ParserRig.InputPath";
    protected int bucketCount = 3;
    protected int capacity = 20000;
    protected ExecutorService serv;

    protected TableParser<PO> tp;
    protected MetadataReader pl;
    protected PathFinder pf;
    protected AsynchronousFileChannelReader cr;
    protected CharacterDecoder cd;

    /**
     * Provide a rig instance which may walk paths an run input into a TableParser instances
     */
    public ParserRig() {
        this.pl = new MetadataReader();
        this.pf = new PathFinder();
        this.cr = new AsynchronousFileChannelReader();
        this.cd = new CharacterDecoder();
        this.tp = null;
    }

    public void setTableParser(TableParser<PO> parser) {
        this.tp = parser;
    }

    public void setBucketCount(int bc) {
        this.bucketCount = bc;
    }

    public void setBufferCapacity(int c) {
        this.capacity = c;
    }

    public void setExecutorService(ExecutorService es){
        this.serv = es;
    }

    @Override
    public void commence() {
        // The metadata reader takes the input path from the contract under the INPUT_PATH key.
        this.pl.setPropertyKey(INPUT_PATH);
        this.pl.setBucketCount(bucketCount);
        this.pf.setBucketCount(bucketCount);
        this.cr.setBucketCount(bucketCount);
        this.cd.setBucketCount(bucketCount);
        this.tp.setBucketCount(bucketCount);
        this.pl.setExecutorService(serv);
        this.pf.setExecutorService(serv);
        this.cr.setExecutorService(serv);
        this.cd.setExecutorService(serv);
        this.tp.setExecutorService(serv);
        // Each stage forwards to the next; the parser's own downstream is left to setProcessor.
        this.pl.setProcessor(pf);
        this.pf.setProcessor(cr);
        this.cr.setProcessor(cd);
        this.cd.setProcessor(tp);
        // Stages are started, and later closed, in upstream-to-downstream order.
        this.pl.commence();
        this.pf.commence();
        this.cr.commence();
        this.cd.commence();
        this.tp.commence();
    }

    @Override
    public void close() {
        this.pl.close();
        this.pf.close();
        this.cr.close();
        this.cd.close();
        this.tp.close();
    }

    @Override
    public void consume(Contract c, Bucket bin, boolean endOfInput) {
        this.pl.consume(c, bin, endOfInput);
    }

    @Override
    public void setProcessor(Processor processor) {
        // The rig has no output stage of its own, so its downstream becomes the parser's
        // downstream.
        this.tp.setProcessor(processor);
    }

}
