package uk.ac.ox.well.t2d.async.vcf.impl;

import java.nio.CharBuffer;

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
 * Parsing logic for vcf files limited to diploids or single sample and filtered by GQ
 *
 */
public class VcfGot2dGenotypeParser extends TableParser<CharBuffer> {

    // The cutoffFilter is the minimum GQ score.
    protected double cutoffFilter;

    /**
     * Specify the minimum filter value.
     */
    public VcfGot2dGenotypeParser(double ctf) {
        super();
        setPayloadManager(new CharBufferFactory());
        cutoffFilter = ctf;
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
        vcfh.setGenotypeHandler(new SnpFilterHandler(cutoffFilter));
        return vcfh;
    }

    /**
     * Write out 2D genotype where GQ passes the cutoff
     *
     *
     */
    public class SnpFilterHandler extends VcfGenotypeHandler {

        /**
         * Compared against the raw GQ value, not its log10.
         */
        double cutoff = 0d;

        /**
         * Constructor allows setting of the GQ cutoff
         *
         */
        public SnpFilterHandler(double ctf) {
            super();

            cutoff = ctf;
        }

        /**
         * Use all data
         */
        public void handlePosition(VcfPosition pos, CharSequenceRegulator reg) throws VcfException {
            super.handlePosition(pos, reg);

            // No filtering by position: every row gets a tped prefix, and sample cells decide only
            // what each genotype shows.
            writeTpedSnpData(pos, reg);
        }

        /**
         * Add prefix block for tped format
         *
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
            String[] sfs = getPosition().getSubFields(data);

            // A lone missing call is written as "0 0", the tped missing genotype, and still ends
            // the row on the last cell.
            if (sfs.length == 1 && (sfs[0].equals("./.") || sfs[0].equals(".|."))) {
                reg.append("\t0 0");
                if (getCell().isEndOfLine()) {
                    reg.append("\n");
                }
                return;
            }

            String gq = getPosition().getSubFieldValue(sfs, "GQ");
            double gqd = 0d;
            try {
                gqd = Double.parseDouble(gq);
            } catch (NumberFormatException nfe) {
                // An unparsable GQ leaves the value at 0, which
                // fails any positive cutoff; a cutoff of 0 includes all.
            }
            // Inclusive: with a cutoff of 20, a GQ of exactly 20 keeps the alleles.
            if (cutoff <= gqd) {
                String[] alleles = getPosition().getAlleles(sfs);
                reg.append("\t");
                // Alleles are separated by a space, e.g. "A G", as tped expects.
                reg.append(alleles[0]);
                reg.append(" ");
                reg.append(alleles[1]);
            } else {
                // A GQ below the cutoff is written the same as a missing call.
                reg.append("\t0 0");
            }
            if (getCell().isEndOfLine()) {
                reg.append("\n");
            }
        }



    }
}
