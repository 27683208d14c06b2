/*
 * Rasterizes SVG files inside the conveyor pipeline. Each Context takes a Path payload and
 * transcodes that file with a Batik ImageTranscoder, then stores the encoded image bytes in the
 * bucket as a ByteBuffer. The transcoder is picked once per context in initialize, from the
 * contract's format entry. A transcoding error is logged, the contract is failed and FAILURE is
 * returned.
 */
package uk.ac.ox.well.t2d.async.svg;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.apache.batik.transcoder.image.JPEGTranscoder;
import org.apache.batik.transcoder.image.PNGTranscoder;
import org.apache.batik.transcoder.image.TIFFTranscoder;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.ProcessingContext;
import uk.ac.ox.well.t2d.async.ProcessingResult;
import uk.ac.ox.well.t2d.async.processors.AbstractConveyor;

/**
 * This class will take input SVG files, and create binary raster images as output.
 *
 */
public class SvgTranscoder extends AbstractConveyor {

    public enum Format { TIFF, JPEG, PNG }

    /**
     * Its contract value is matched case-insensitively against the enum names.
     */
    public static final String FORMAT_KEY = "SvgTranscoder.Format";

    @Override
    protected ProcessingContext newContext() {
        return new Context();
    }

    /**
     * The default branch covers PNG.
     */
    public ImageTranscoder newImageTranscoder(Format f) {
        switch (f) {
            case TIFF:
                return newTiffTranscoder();
            case JPEG:
                return newJpegTranscoder();
            default:
                return newPngTranscoder();
        }
    }

    public ImageTranscoder newJpegTranscoder() {
        JPEGTranscoder trans = new JPEGTranscoder();
        // Batik reads JPEG quality on a 0 to 1 scale; 0.8 trades size against artefacts.
        trans.addTranscodingHint(JPEGTranscoder.KEY_QUALITY, new Float(.8));
        return trans;
    }

    public ImageTranscoder newPngTranscoder() {
        return new PNGTranscoder();
    }

    public ImageTranscoder newTiffTranscoder() {
        return new TIFFTranscoder();
    }

    /**
     * For example "jpeg" gives JPEG, while "gif" or a missing value gives PNG, since
     * equalsIgnoreCase(null) is false.
     */
    public Format getFormat(Contract c) {
        String formatStr = (String) c.get(FORMAT_KEY);
        if (Format.TIFF.toString().equalsIgnoreCase(formatStr)) {
            return Format.TIFF;
        }
        if (Format.JPEG.toString().equalsIgnoreCase(formatStr)) {
            return Format.JPEG;
        }
        return Format.PNG;
    }

    public class Context extends ProcessingContext<Path, ByteBuffer> {

        Format currentFormat = null;
        /**
         * PNG is used until initialize replaces it from the contract.
         */
        ImageTranscoder trans = new PNGTranscoder();

        public Context() {
            super();
        }

        @Override
        public void initialize() {
            // process relies on this running first; otherwise JPEG or TIFF requests would still
            // produce PNG.
            trans = newImageTranscoder(getFormat(getContract()));
        }

        @Override
        public ProcessingResult process(Path path, Bucket<ByteBuffer> bucket, boolean endOfContract) {

            // Passed as a file URI so Batik can resolve references relative to the SVG.
            TranscoderInput input = new TranscoderInput(path.toFile().toURI().toString());
            // The whole encoded image is held in memory before being handed on.
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                TranscoderOutput output = new TranscoderOutput(baos);
                trans.transcode(input, output);
            } catch (TranscoderException ex) {
                Logger.getLogger(SvgTranscoder.class.getName()).log(Level.SEVERE, null, ex);
                getContract().fail(ex);
                return ProcessingResult.FAILURE;
            }

            // The bucket now carries bytes instead of the Path it arrived with.
            bucket.setPayload(ByteBuffer.wrap(baos.toByteArray()));
            return ProcessingResult.BOTH_COMPLETE;
        }
    }
}
