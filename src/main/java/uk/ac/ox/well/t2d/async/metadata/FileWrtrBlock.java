package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoder;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoderBypass;
import uk.ac.ox.well.t2d.async.io.AsynchronousFileChannelWriter;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;

/**
 * Writes a stream of ByteBuffers to the file at <code>IOProperties.OUT_PATH</code>, gzip encoding
 * it when the path ends in .gz or <code>GzipEncoderBypass.Gzip?</code> is set.  One
 * {@link AsynchronousFileChannelWriter.FileWriteResult} is sent on per contract.
 */
public class FileWrtrBlock extends SubSection
{
    protected GzipEncoderBypass gzipBypass = new GzipEncoderBypass();
    protected GzipEncoder gzipEncdr = new GzipEncoder();
    protected AsynchronousFileChannelWriter fileWrtr = new AsynchronousFileChannelWriter();

    /**
     * @return the writer at the end of this block.
     */
    public Processor getFileWriter()
    {
        return fileWrtr;
    }

    /**
     * Links up the gzip encoding and the writer.
     */
    public void compose()
    {
        addProcessor(gzipBypass);
        addProcessor(gzipEncdr);
        addProcessor(fileWrtr);
        gzipBypass.setBypassProcessor(fileWrtr);
    }

    /**
     * Executor uses commence to start, so make sure the blocks are built straight away.
     */
    @Override
    public void commence()
    {
        compose();
        super.commence();
    }

    /**
     * Writes a stream of CharBuffers.
     */
    public static class CharWrtr extends FileWrtrBlock
    {
        protected CharacterEncoder charEncdr = new CharacterEncoder();

        @Override
        public void compose()
        {
            addProcessor(charEncdr);
            super.compose();
        }
    }
}
