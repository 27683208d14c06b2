/*
 * Builds a pipeline that splits text into line-based chunks, gzip-encodes them, writes the .gz
 * output and, on a side branch, writes a .gzidx index of where each chunk starts. The main chain
 * runs splitter, character encoder, resequencer, gzip encoder, byte counter and a second
 * resequencer before MetadataBranch. The branch forwards the data to the gz writer and batches the
 * metadata of finished chunks for the index writer. Both writer sub-sections are linked to the
 * shared character writer only after super.commence, once the chain exists.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipEncoder;
import uk.ac.ox.well.t2d.async.io.CharacterEncoder;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.csv.LineEndingSplitter;
import uk.ac.ox.well.t2d.async.parser.csv.Splitter;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;

public class GzipIdxBlock extends SubSection {
    protected FileWrtrBlock.CharWrtr charWriterBlock = (FileWrtrBlock.CharWrtr) new FileWrtrBlock.CharWrtr().setSubContract(false);

    @Override
    public void commence() {
        addProcessor(newSplitter());
        addProcessor(new CharacterEncoder());
        addProcessor(new Resequencer<>());
        addProcessor(new GzipEncoder());
        addProcessor(new BufferCounter());
        addProcessor(new Resequencer<>());

        // Chunk metadata reaches the index writer in batches of at most 100 sub-contracts, plus a
        // final batch when the parent contract ends.
        MetadataBranch branch = new MetadataBranch<>().setMaxSize(100);
        addProcessor(branch);

        GzipWriterBlock gzpBlck = new GzipWriterBlock();
        addProcessor(gzpBlck);
        addProcessor(charWriterBlock);
        addProcessor(new Demultiplexer<>());
        super.commence();

        GzipIndexWriterBlock idxBlck = new GzipIndexWriterBlock();

        branch.setMetadataProcessor(idxBlck);

        configure(idxBlck);

        idxBlck.commence();

        // The gz bytes go straight to the character writer's file writer, while index lines go
        // through the character writer block itself.
        gzpBlck.setProcessor(charWriterBlock.getFileWriter());
        idxBlck.setProcessor(charWriterBlock);
    }

    public Splitter newSplitter() {
        return new LineEndingSplitter();
    }

    public class GzipWriterBlock extends SubSection {
        public GzipWriterBlock() {
            super(false);
        }

        @Override
        public void commence() {
            addProcessor(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("gz"));
            addProcessor(new OutputPathBuilder());
            super.commence();
        }
    }

    public class GzipIndexWriterBlock extends SubSection {
        public GzipIndexWriterBlock() {
            super(false);
        }

        @Override
        public void commence() {
            addProcessor(new GzipIndexMetadataTransformer());
            addProcessor(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("gzidx"));
            addProcessor(new OutputPathBuilder());
            addProcessor(new PropertyInjector().setKey("GzipEncoderBypass.Gzip?").setValue(Boolean.TRUE));
            addProcessor(new GzipIndexWriter());
            super.commence();
        }
    }//end ofInnerClass
}
