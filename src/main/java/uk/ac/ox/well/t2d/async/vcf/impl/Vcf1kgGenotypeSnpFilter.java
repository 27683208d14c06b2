/*
 * Writes tped-style lines for SNP positions whose chromosome-position key appears in an inclusion
 * list. setChrPosInclusions loads that list from the first column of a file. Until it is called
 * the set is empty, so no row is kept. The inner SnpFilterHandler reads the outer set and
 * log10Cutoff on each call and writes the leading columns when a row passes. It then appends one
 * call per sample cell and ends the line on the row's last cell.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import java.io.File;
import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CharSequenceRegulator;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.vcf.VcfException;
import uk.ac.ox.well.t2d.async.vcf.VcfGenotypeHandler;
import uk.ac.ox.well.t2d.async.vcf.VcfHandler;
import uk.ac.ox.well.t2d.async.vcf.VcfPosition;
import uk.ac.ox.well.t2d.parser.ColumnLoader;

public class Vcf1kgGenotypeSnpFilter extends TableParser<CharBuffer> {

    public static String SNP_PATTERN = "VT=SNP";


    // The cutoffFilter is the minimum score. it is converted into
    // the log10 calc.
    protected double cutoffFilter;
    /**
     * Computed once in the constructor: a cutoff of 100 gives 2, while 0 gives negative infinity.
     */
    protected double log10Cutoff;

    //
    // Chr pos ids of the positions to include
    //
    protected Set<String> inclusionChrPos;

    /**
     * Specify the minimum filter value.
     *
     */
    public Vcf1kgGenotypeSnpFilter(double ctf) {
        super();
        setPayloadManager(new CharBufferFactory());
        cutoffFilter = ctf;
        log10Cutoff = Math.log10(ctf);
        inclusionChrPos = new HashSet<String>();
    }

    /**
     * Replaces the current set rather than adding to it; duplicate ids collapse and empty rows are
     * skipped. Entries must take the form getChrPosString produces, or no position will match. The
     * set is read per row, so it should be in place before parsing starts.
     */
    public void setChrPosInclusions(String path) throws Exception {
        File f = new File(path);
        // Only column 0 of each line is loaded.
        ColumnLoader cl = new ColumnLoader(new int[] { 0 });
        List<String[]> strs = cl.toArrayList(f);
        HashSet<String> hs= new HashSet<String>();
        for (String[] line : strs) {
            if (line.length >= 1) {
                hs.add(line[0]);
            }
        }

        System.out.println("Found " + hs.size() + " chr pos ids to include");
        inclusionChrPos = hs;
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
        vcfh.setGenotypeHandler(new SnpFilterHandler());
        return vcfh;
    }

    /**
     * Write out genotype to tped if it meets the filter.
     *
     *
     */
    public class SnpFilterHandler extends VcfGenotypeHandler {


        boolean captureSnp = false;

        /**
         * Current position is filtered for SNP.
         *
         */
        public void handlePosition(VcfPosition pos, CharSequenceRegulator reg) throws VcfException {
            super.handlePosition(pos, reg);

            String info = pos.getInfo();
            // Reset for every row so that a kept row's state never carries over to the next one.
            captureSnp = false;

            // Both tests must pass: INFO contains VT=SNP as a substring, and the position's key is
            // in the inclusion set.
            if (info.contains(SNP_PATTERN) && inclusionChrPos.contains(pos.getChrPosString())) {
                captureSnp = true;
            }


            if (captureSnp) {
                writeTpedSnpData(pos, reg);
            }

        }

        public void writeTpedSnpData(VcfPosition pos, CharSequenceRegulator reg) {
            reg.append(pos.getChrom());
            reg.append("\t");
            // With an ID of '.', the id is built as chrom_pos: chrom 1 and pos 12345 give
            // '1_12345'. The fixed 0 that follows fills the genetic-distance column.
            if (".".equals(pos.getId())) {
                reg.append(pos.getChrom());
                reg.append("_");
                reg.append(pos.getPos());
            } else {
                reg.append(pos.getId());
            }
            reg.append("\t0\t");
            reg.append(pos.getPos());
        }

        /**
         * Data has been identified at the position.
         *
         */
        public void handleData(CharArraySequence data, CharSequenceRegulator reg) throws VcfException {
            // Relies on captureSnp from the latest handlePosition; cells of rejected rows write
            // nothing, not even a newline.
            if (captureSnp) {
                String[] sfs = getPosition().getSubFields(data);
                String[] likelis = getPosition().getGenotypeLikelihoods(sfs);
                // The cutoff is passed in log10 form, taken once in the constructor.
                String call = getPosition().getCall(likelis, log10Cutoff);
                reg.append("\t");
                reg.append(call);
                if (getCell().isEndOfLine()) {
                    reg.append("\n");
                }
            }
        }



    }
}
