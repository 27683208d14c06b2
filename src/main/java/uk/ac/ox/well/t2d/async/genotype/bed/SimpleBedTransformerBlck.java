/*
 * Converts a loaded BED data set and writes three files: the re-encoded .bed bytes with a
 * three-byte header, then the output bim list and the output fam list as list files. If the caller
 * gave no output bim list, BimFamPutter defaults both lists to the full input and the order to
 * SNP-major. Before each later file the previous output path is deleted and a new suffix injected,
 * so the next OutputPathBuilder does not reuse the .bed path.
 */
package uk.ac.ox.well.t2d.async.genotype.bed;

import java.nio.ByteBuffer;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyDeletor;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;
import uk.ac.ox.well.t2d.async.ped.BedConstants;
import uk.ac.ox.well.t2d.async.ped.BedMetadata;
import uk.ac.ox.well.t2d.async.ped.rig.BedDataLoader;
import uk.ac.ox.well.t2d.async.processors.BucketBase;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

public class SimpleBedTransformerBlck extends SubSection {
    public SimpleBedTransformerBlck() {
        super(false);
        addProcessor(new BedDataLoader());
        addProcessor(new BimFamPutter());
        addProcessor(new SimpleBedTransformer());
        addProcessor(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("bed"));
        addProcessor(new OutputPathBuilder());
        addProcessor(new HeaderPutter());
        addProcessor(new FileWrtrBlock());

        // The required output bim list, set by the caller or by BimFamPutter, is read here ahead
        // of the list writer.
        addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("BedConstants.OutBimList"));
        addProcessor(new PropertyDeletor().setKey("IOProperties.OUT_PATH"));
        addProcessor(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("bim"));
        addProcessor(new OutputPathBuilder());
        addProcessor(new ListWriterBlock());

        addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("BedConstants.OutFamList"));
        addProcessor(new PropertyDeletor().setKey("IOProperties.OUT_PATH"));
        addProcessor(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("fam"));
        addProcessor(new OutputPathBuilder());
        addProcessor(new ListWriterBlock());
    }

    public static class Rig extends ExecutionRig {
        @Override
        public PrimaryContract execute() throws Exception {
            return execute(new SimpleBedTransformerBlck());
        }
    }

    public class BimFamPutter extends BasicProcessor {
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            // Only the bim key is tested, so a caller who supplies a bim list must also supply the
            // fam list and order, or SimpleBedTransformer fails at initialize.
            if (!c.containsKey("BedConstants.OutBimList")) {
                // If no input metadata is stored under this key, bm is null and the next line
                // throws NullPointerException.
                BedMetadata bm = (BedMetadata)c.get("BedParsingContext.BedMetadataIn");
                c.put("BedConstants.OutBimList", bm.getBimList());
                c.put("BedConstants.OutFamList", bm.getFamList());
                // The order is stored as the enum's string form, which SimpleBedTransformer reads
                // back through GenotypeProperties.orderValueOf.
                c.put("gt_output_order", BedConstants.Order.SNP_MAJOR.toString());
            }
            p.consume(c, bin, endOfInput);
        }
    }

    public class HeaderPutter extends BasicProcessor {
        @Override
        public void consume(Contract c, Bucket bin, boolean endOfInput) {
            BucketBase headerBucket = new BucketBase();
            // The header is the two magic number constants followed by 0x01. It is sent as its own
            // bucket, flagged false, ahead of the data so that it starts the file.
            byte[] header = new byte[]{BedConstants.MAGIC_NUMBER_ONE, BedConstants.MAGIC_NUMBER_TWO, 0x01};
            headerBucket.setPayload(ByteBuffer.wrap(header));
            p.consume(c, headerBucket, false);
            p.consume(c, bin, endOfInput);
        }
    }
}
