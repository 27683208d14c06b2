/*
 * Turns tab-separated VCF rows into tped-style lines, keeping SNP positions only. A tab-splitting
 * CsvParsingLogic feeds a VcfHandler whose genotype handler is the inner SnpFilterHandler. For
 * each row, handlePosition decides whether to keep it and, if so, writes the four leading columns.
 * Each later sample cell of a kept row adds one tab-separated call, and the row's last cell ends
 * the line. Rejected rows produce no output at all, not even a newline.
 */
package uk.ac.ox.well.t2d.async.vcf.impl;

import java.nio.CharBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/**
 * Parsing logic for vcf files limited to diploids, SNPs, and filtered for Genotype quality.
 *
 */
public class Vcf1kgGenotypeParser extends TableParser<CharBuffer> {

    /**
     * Matched as a plain substring of the INFO field, not as a regular expression.
     */
    public static String SNP_PATTERN = "VT=SNP";


    // The cutoffFilter is the minimum score. it is converted into
    // the log10 calc.
    protected double cutoffFilter;

    /**
     * Null when the constructor got no pattern; every SNP row then passes the source test.
     */
    protected Pattern sourceFilter;

    /**
     * Specify the minimum filter value and an optional INFO pattern.
     */
    public Vcf1kgGenotypeParser(double ctf, String infoPattern) {
        super();
        setPayloadManager(new CharBufferFactory());
        cutoffFilter = ctf;
        if (null != infoPattern) {
            sourceFilter = Pattern.compile(infoPattern);
        }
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
        // The handler gets the raw cutoff and converts it to log10 itself.
        vcfh.setGenotypeHandler(new SnpFilterHandler(sourceFilter, cutoffFilter));
        return vcfh;
    }

    /**
     * Write out genotype to tped if it meets the filter.
     *
     *
     */
    public class SnpFilterHandler extends VcfGenotypeHandler {

        double log10Cutoff = 0d;
        Pattern sourcePattern = null;

        boolean isSnp =  false;
        boolean isSource = false;
        boolean captureSnp = false;

        public SnpFilterHandler(Pattern pattern, double rawCutoff) {
            // The cutoff is kept as a base-10 logarithm for getCall. For example, 100 becomes 2
            // and 0.99 becomes about -0.0044, while 0 gives negative infinity and a negative value
            // gives NaN.
            log10Cutoff = Math.log10(rawCutoff);
            sourcePattern = pattern;
        }

        /**
         * Current position is filtered for SNP.
         *
         */
        public void handlePosition(VcfPosition pos, CharSequenceRegulator reg) throws VcfException {
            super.handlePosition(pos, reg);

            String info = pos.getInfo();
            isSnp = info.contains(SNP_PATTERN);

            if (null != sourcePattern) {
                Matcher m = sourcePattern.matcher(info);
                isSource = m.find();
            } else {
                 isSource = true;
            }

            // Kept in a field because handleData, called once per sample cell, has no other way to
            // know whether the current row was kept.
            captureSnp = isSnp && isSource;
            if (captureSnp) {
                writeTpedSnpData(pos, reg);
            }

        }

        /**
         * With an ID of '.', a synthetic id chrom_pos is built: chrom 1 and pos 12345 give
         * '1\t1_12345\t0\t12345', and the fixed 0 fills the genetic-distance column.
         */
        public void writeTpedSnpData(VcfPosition pos, CharSequenceRegulator reg) {
            reg.append(pos.getChrom());
            reg.append("\t");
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
            // Cells of a rejected row write nothing, so that line is absent rather than partial.
            if (captureSnp) {
                String[] sfs = getPosition().getSubFields(data);
                String[] likelis = getPosition().getGenotypeLikelihoods(sfs);
                String call = getPosition().getCall(likelis, log10Cutoff);
                reg.append("\t");
                reg.append(call);
                // Only the row's final cell closes the line; every earlier call is just prefixed
                // with a tab.
                if (getCell().isEndOfLine()) {
                    reg.append("\n");
                }
            }
        }



    }
}
