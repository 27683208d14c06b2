/*
 * Joins a VCF file against a prior set of minor-allele genotypes and writes one tab-separated line
 * for each sample cell that matches. GenotypteFinder takes the genotype index and an optional
 * sample-id map from the contract in handleStart. For each sample cell, handleData then looks up
 * chromosome, position and the possibly remapped sample id. On a hit it writes the header once,
 * followed by the matched genotype and that cell's VCF details. Rig assembles the block pipeline
 * that loads genotypes, the optional remap and the input file, runs this parser and writes the
 * result.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import java.nio.CharBuffer;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CharSequenceRegulator;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.MapParser;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.tools.GenotypeIndex;
import uk.ac.ox.well.t2d.async.ped.tools.MinorAlleleGenotype;
import uk.ac.ox.well.t2d.async.ped.tools.MinorAlleleGenotypeLdrBlck;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;
import uk.ac.ox.well.t2d.async.vcf.VcfException;
import uk.ac.ox.well.t2d.async.vcf.VcfGenotypeHandler;
import uk.ac.ox.well.t2d.async.vcf.VcfHandler;

/**
 * Parsing logic for vcf files.
 *
 */
public class VcfGenotypeFinder extends TableParser<CharBuffer> {

    /**
     * Property key for the path of the sample remap file, read by the map loader block set up in
     * Rig.
     */
    public static final String VCF_SAMPLE_REMAP_PATH = "VcfGenotypeFinder.SampleRemap.Path";
    /**
     * Property key under which the loaded remap is stored and read back in handleStart; it may be
     * absent.
     */
    public static final String VCF_SAMPLE_REMAP = "VcfGenotypeFinder.SampleRemap";

    /**
     * Uses character buffer payloads.
     */
    public VcfGenotypeFinder() {
        super();
        setPayloadManager(new CharBufferFactory());
    }

    /** Split lines on tabs */
    @Override
    protected TableParsingLogic<CharBuffer> newLogic() {
        CsvParsingLogic atp = new CsvParsingLogic();
        atp.setCellSeparator('\t');
        return atp;
    }

    /** Process Vcf file */
    @Override
    protected TableCellHandler<CharBuffer> newHandler() {
        VcfHandler vcfh = new VcfHandler();
        vcfh.setGenotypeHandler(new GenotypteFinder());
        return vcfh;
    }

    /**
     * Requires MinorAlleleGenotype.Index property
     */
    public class GenotypteFinder extends VcfGenotypeHandler {

        /**
         * Reset in handleStart so each run writes its own header; no header appears unless at
         * least one cell matches.
         */
        boolean isHeaderWritten;
        GenotypeIndex idx;

        Map<String, String> sampleMap;

        @SuppressWarnings("unchecked")
        public void handleStart(Contract contract) {
            // Required: a missing index stops the run here, before any cell is handled.
            idx = (GenotypeIndex) contract.get("MinorAlleleGenotype.Index");
            if (null == idx) {
                throw new RequiredPropertyValueNotFound("MinorAlleleGenotype.Index");
            }
            // Null when no remap was loaded, which remapIid treats as leaving ids unchanged.
            sampleMap = (Map<String, String>) contract.get(VCF_SAMPLE_REMAP);
            isHeaderWritten = false;
            super.handleStart(contract);
        }


        /**
         * Data has been identified at the position.
         *
         */
        public void handleData(CharArraySequence data, CharSequenceRegulator reg) throws VcfException {
            String chr = getPosition().getChrom();
            String pos = getPosition().getPos();
            String iid = getSampleId();

            iid = remapIid(iid);

            // Cells whose key is not in the index write nothing, so unmatched samples and
            // positions are dropped.
            MinorAlleleGenotype mag = (MinorAlleleGenotype) idx.get(chr, pos, iid);
            if (null != mag) {
                writeHeader(reg);
                writeEntry(mag, data, reg);
            }
        }

        /**
         * Falls back to the VCF's own id when there is no map or no entry for that id, so a
         * partial map remaps only the samples it lists.
         */
        public String remapIid(String iid) {
            if (null != sampleMap) {
                String riid = sampleMap.get(iid);
                if (null != riid) {
                    return riid;
                }
            }
            return iid;
        }

        /**
         * After the genotype text, writes ten columns in the same order as writeHeader. A call of
         * './.' or '.|.' that is the cell's only subfield fills the allele, GQ and DP columns with
         * '.'.
         */
        public void writeEntry(MinorAlleleGenotype mag, CharArraySequence data, CharSequenceRegulator reg) throws VcfException {

            reg.append(mag.toString());
            reg.append("\t");

            String[] sfs = getPosition().getSubFields(data);

            if (sfs.length == 1 && (sfs[0].equals("./.") || sfs[0].equals(".|."))) {
                reg.append(".\t.\t.");
            } else {
                String[] alleles = getPosition().getAlleles(sfs);
                // The two alleles are joined with no separator, so A and G give 'AG'.
                reg.append(alleles[0] + alleles[1]);
                reg.append("\t");
                String gq = getPosition().getSubFieldValue(sfs, "GQ");
                reg.append(gq);
                reg.append("\t");
                String rd = getPosition().getSubFieldValue(sfs, "DP");
                reg.append(rd);
            }
            reg.append("\t");
            reg.append(data);
            reg.append("\t");
            reg.append(getPosition().getSubfieldString());

            reg.append("\t");

            // Append the KEYS
            reg.append(getPosition().getId());
            reg.append("\t");
            reg.append(getPosition().getRef());
            // REF and ALT are also joined with no separator, filling the single VCF_POS_AL column.
            reg.append(getPosition().getAlt());

            // Finish off the VCF
            reg.append("\t");
            reg.append(getPosition().getQual());
            reg.append("\t");
            reg.append(getPosition().getFilter());
            reg.append("\t");
            reg.append(getPosition().getInfo());


            // Unlike the tped parsers, each matched cell ends its own line.
            reg.append("\n");
        }

        /**
         * Only the first matching cell emits the header; setting the flag afterwards turns later
         * calls into no-ops.
         */
        public void writeHeader(CharSequenceRegulator reg) {
            if (! isHeaderWritten) {
                reg.append(new MinorAlleleGenotype.Header().toString());

                reg.append("\t");

                reg.append("VCF_GT_AL\tVCF_GT_GQ\tVCF_GT_DP\t");
                reg.append("VCF_GT_DATA\tVCF_GT_KEY\t");

                reg.append("VCF_POS_ID\tVCF_POS_AL\tVCF_POS_QUAL\tVCF_POS_FILTER\tVCF_POS_INFO");

                reg.append("\n");
            }
            isHeaderWritten = true;
        }
    }

    public static class Rig extends ExecutionRig {

        public Rig() {
            
        }
        
        public PrimaryContract execute() throws Exception {

            // The genotype loader, its required report and the indexer are added ahead of the
            // finder, whose handleStart needs MinorAlleleGenotype.Index.
            SeriesBlock sb = new SeriesBlock();
            sb.addProcessor(new MinorAlleleGenotypeLdrBlck());
            sb.addProcessor(new PropertyReporter.CollectionRprtr()
                    .setIsRequired(true)
                    .setKey("MinorAlleleGenotype.List")
                    .setLabel("MinorAlleleReport"));
            sb.addProcessor(new MinorAlleleGenotypeLdrBlck.MinorAlleleGenotypeIndexer());

            // Reads the file named by VCF_SAMPLE_REMAP_PATH and stores the map under
            // VCF_SAMPLE_REMAP for handleStart.
            MapParser.HashMapLdrBlock mapLdr = new MapParser.HashMapLdrBlock();
            mapLdr.setInputPropertyKey(VCF_SAMPLE_REMAP_PATH);
            mapLdr.setOutputPropertyKey(VCF_SAMPLE_REMAP);
            sb.addProcessor(mapLdr);
            
            // Not required, in line with the optional handling of the remap in handleStart.
            sb.addProcessor(new PropertyReporter.MapRprtr()
                    .setIsRequired(false)
                    .setKey(VCF_SAMPLE_REMAP)
                    .setLabel("VcfSampleRemap"));
            
            // The input VCF path comes from the IOProperties.IN_PATH property, and the file is
            // loaded as characters for the parser.
            sb.addProcessor(new MetadataReader().setPropertyKey("IOProperties.IN_PATH"));
            sb.addProcessor(new FileLdrBlock.Character());
            sb.addProcessor(new VcfGenotypeFinder());

            sb.addProcessor(new FileWrtrBlock.CharWrtr());

            return execute(sb);
            
        }
    }
}
