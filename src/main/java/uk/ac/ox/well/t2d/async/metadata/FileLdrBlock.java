package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipAwarePathFinder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoderBypass;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.CharacterDecoder;
import uk.ac.ox.well.t2d.async.io.PathFinder;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue;

/**
 * Loads the file whose path arrives as the payload (a String, Path or File), decompressing it
 * when it is a gzip file.  The codec is chosen on the suffix of the path.
 */
public abstract class FileLdrBlock extends SubSection
{
    protected PathFinder pathFinder = new GzipAwarePathFinder();
    protected GzipDecoderBypass.Sensor gzipSensor = new GzipDecoderBypass.Sensor();
    protected AsynchronousFileChannelReader fileRdr = new AsynchronousFileChannelReader();
    protected GzipDecoderBypass gzipBypass = new GzipDecoderBypass();
    protected GzipDecoder gzipDcdr = new GzipDecoder();

    /** Depth of the contract whose sub-contracts are loaded one at a time; 0 for no synchronization. */
    protected int syncDepth = 0;

    /**
     * @return the path finder that starts this block.
     */
    public PathFinder getPathFinder()
    {
        return pathFinder;
    }

    /**
     * Makes contracts that share the ancestor <code>depth</code> levels above the received contract
     * load one at a time, in the order they arrive.
     *
     * @param depth the ancestor depth; 0 leaves the loading unsynchronized.
     */
    public void setContractSyncDepth(int depth)
    {
        syncDepth = depth;
    }

    /**
     * Links up the path finder, reader and gzip decoding.
     */
    public void compose()
    {
        addProcessor(pathFinder);
        addProcessor(gzipSensor);
        addProcessor(fileRdr);
        addProcessor(gzipBypass);
        addProcessor(gzipDcdr);
    }

    /**
     * Executor uses commence to start, so make sure the blocks are built straight away.
     */
    @Override
    public void commence()
    {
        compose();
        if (syncDepth > 0) {
            for (Node node : processors) {
                if (node instanceof AbstractConveyor) {
                    SerialCommandQueue q = new SerialCommandQueue();
                    q.setDepth(syncDepth + (isSubcontract ? 1 : 0));
                    ((AbstractConveyor) node).setCommandQueue(q);
                }
            }
        }
        super.commence();
    }

    /**
     * Loads a file as a stream of CharBuffers.
     */
    public static class Character extends FileLdrBlock
    {
        protected CharacterDecoder charDcdr = new CharacterDecoder();

        @Override
        public void compose()
        {
            super.compose();
            addProcessor(charDcdr);
            gzipBypass.setBypassProcessor(charDcdr);
        }
    }

    /**
     * Loads a file as a stream of ByteBuffers.
     */
    public static class Binary extends FileLdrBlock
    {
        @Override
        public void compose()
        {
            super.compose();
            gzipBypass.setBypassProcessor(tail);
        }
    }
}
