package uk.ac.ox.well.t2d.async.digest;

import java.nio.CharBuffer;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipAwarePathFinder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoder;
import uk.ac.ox.well.t2d.async.gzip.GzipDecoderBypass;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelReader;
import uk.ac.ox.well.t2d.async.io.MessageDigester;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 *
 * A simple message digest block.   The codecs are dealt with based on the suffix of the input file.
 *
 */
public class MessageDigesterBlck extends SubSection
{
    /**
     *  Setup the various executors as well as linking up the logic paths through the various blocks.
     */
    public void compose()
    {
        // Processors run in the order they are added, so this list is the pipeline from input path
        // to written digest.
        addProcessor(new MetadataReader().setPropertyKey("IOProperties.IN_PATH").setIsRequired(true));
        addProcessor(new GzipAwarePathFinder());
        addProcessor(new GzipDecoderBypass.Sensor());
        addProcessor(new AsynchronousFileChannelReader());
        GzipDecoderBypass gzipBypass = new GzipDecoderBypass();
        addProcessor(gzipBypass);
        super.addProcessor(new GzipDecoder());
        MessageDigester digest = new MessageDigester();
        addProcessor(digest);
        addProcessor(new MessageDigestTransformer());
        // Buckets that the bypass routes away go straight to the digester and skip the GzipDecoder
        // added between them.
        gzipBypass.setBypassProcessor(digest);
        addProcessor(new FileWrtrBlock.CharWrtr());
    }
    
    /**
     * Executor uses commence to start, so make sure the blocks are built straight away.
     */
    @Override
    public void commence()
    {
        // The blocks must exist before super.commence starts them. Each call to commence composes
        // again and adds another full set of processors.
        compose();
        super.commence();
    }

    public class MessageDigestTransformer extends BasicProcessor
    {
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput)
        {
            // This cast assumes the upstream block is MessageDigester; any other payload throws
            // ClassCastException.
            MessageDigester.MessageDigestResult result = (MessageDigester.MessageDigestResult) bin.getPayload();
            String md5String = result.getHexDigest();
            CharBuffer cb = CharBuffer.wrap(md5String);
            // The same bucket is reused, with the result swapped for its hex digest as characters
            // for the CharWrtr.
            bin.setPayload(cb);
            getProcessor().consume(c, bin, endOfInput);
        }
    }

    /**
     * static rig to wrap the exec methods
     *
     */
    public static class Rig extends ExecutionRig
    {
        /**
         * @see uk.ac.ox.well.t2d.async.testing.ExecutionRig#execute()
         */
        @Override
        public PrimaryContract execute() throws Exception
        {
            return execute(new MessageDigesterBlck());
        }
    }
}
