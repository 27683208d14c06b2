/*
 * Transposes a CSV table by parsing the same input several times, once per band of columns. On
 * each pass the Handler passes every cell to a TranspositorLogic, which keeps only the columns of
 * the current band in its Striper. At the end of the table, endTable writes the band into as many
 * output buffers as it needs. removeContext then either resets the handler and drops the context
 * when the logic is FINISHED, or clears the context and marks the contract fully assigned, so a
 * further pass can start with the column offset already advanced.
 */
package uk.ac.ox.well.t2d.async.transpose;

import java.nio.CharBuffer;
import java.util.Formatter;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.io.CharBufferFactory;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.processors.SerialCommandQueue;

public class Transpositor extends TableParser<CharBuffer> {
    /**
     * Contract keys read once by Handler.setup; a value may be an Integer or anything whose
     * toString parses as an int.
     */
    public static final String MIN_COLUMNS_PER_PASS = "Transpositor.MinColPerPass";
    public static final String MAX_COLUMNS_PER_PASS = "Transpositor.MaxColPerPass";
    public static final String BUFFER_MAX = "Transpositor.BufferMax";

    public Transpositor() {
        setPayloadManager(new CharBufferFactory());

        // The cast assumes the base class supplies a SerialCommandQueue; any other queue type
        // fails here with ClassCastException.
        SerialCommandQueue scq = (SerialCommandQueue) getCommandQueue();
        scq.setDepth(1);
    }

    @Override
    protected TableParsingLogic newLogic() {
        return new CsvParsingLogic();
    }

    @Override
    protected TableCellHandler newHandler() {
        return new Handler();
    }

    @Override
    protected TableParser.TableParsingContext<CharBuffer> getContext(Contract c) {
        // Contexts are looked up by the super contract, so every pass of one transposition shares
        // one context and one Handler, and the Handler keeps its state between passes.
        return super.getContext(c.getSuperContract());
    }

    @Override
    protected synchronized void removeContext(Contract c) {
        TableParser.TableParsingContext<CharBuffer> cxt = super.getContext(c.getSuperContract());
        Handler handler = (Handler)cxt.getLogic().getHandler();
        // handler.reset is called only after the last pass; otherwise columnOffset and columnCount
        // are left as they are, so the next pass resumes after the columns already written.
        if (handler.isTranspositionFinished()) {
            handler.reset();
            super.removeContext(c.getSuperContract());
        }
        else {
            cxt.clear();
            bucketManager.setFullyAssigned(c);
        }
    }

    protected class Handler extends TableCellHandlerBase<CharBuffer> {
        /**
         * Counts startTable calls; it is used only in the log messages.
         */
        int iterationCount = 0;
        TranspositorLogic logic = new TranspositorLogic();
        /**
         * Non-null while endTable is part-way through writing the current band across several
         * buckets.
         */
        WriteIterator wit = null;

        public Handler() {}

        public boolean isTranspositionFinished() {
            return logic.isFinished();
        }

        @Override
        public void clear() {
            logic.setupNewPass();
            wit = null;
        }

        public void reset() {
            iterationCount = 0;
            logic.reset();
            wit = null;
        }

        @Override
        public boolean startTable(Bucket<CharBuffer> bo) throws Exception {
            // The mode is null only on a fresh logic, and reset leaves it READING, so setup and
            // initialize run once per Handler.
            if (null == logic.getMode()) {
                setup(getContract());
                logic.initialize();
            }
            ++iterationCount;
            if (1 == iterationCount) {
                Transpositor.this.logger.info("Iteration " + iterationCount + ": Starting transposition intial pass...");
            }
            else {
                Transpositor.this.logger.info("Iteration " + iterationCount + ": Resuming transposition at column " + logic.getColumnOffset() + ", found " + logic.getColumnCount() + " columns so far.");
            }

            return false;
        }

        @Override
        public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<CharBuffer> bo) throws Exception {
            logic.cell((int)meta.getLineNumber() - 1, (int)meta.getColumnNumber() - 1, cellData);

            return false;
        }

        @Override
        public boolean endTable(Bucket<CharBuffer> bo) throws Exception {
            // endTable is called again with a fresh bucket for as long as it returns true; only
            // the first call of a pass closes the table and fetches the iterator.
            if (null == wit) {
                logic.endTable();
                wit = logic.iterator();
            }

            CharBuffer cb = bo.getPayload();
            // Writes as many entries as fit into this bucket. In any mode other than WRITING
            // nothing is written, and the buffer is still flipped and sent.
            if (logic.isWriting()) {
                while (cb.hasRemaining() && wit.hasNext()) {
                    wit.writeNext(cb);
                }
            }
            cb.flip();

            boolean rv = wit.hasNext();

            // Once the band is fully written, the contract records under Reiterator.COMPLETE_FLAG
            // whether the whole table is done; FALSE means another pass is needed.
            if (rv == false) {
                wit = null;
                Boolean complete = Boolean.FALSE;
                if (logic.isFinished()) {
                    complete = Boolean.TRUE;
                }
                getContract().put(Reiterator.COMPLETE_FLAG, complete);
            }

            return rv;
        }

        public void setup(Contract c) {
            int minPerPass = getIntegerValue(c, MIN_COLUMNS_PER_PASS, 1000);
            int maxPerPass = getIntegerValue(c, MAX_COLUMNS_PER_PASS, 10000);
            int totalBufMax = getIntegerValue(c, BUFFER_MAX, 100000000);

            // With the defaults 1000, 10000 and 100000000: stripeMax = 10, bufMax = 120 and
            // bufSize = 100000000 / 120 = 833333. minPerPass must be positive and maxPerPass at
            // least minPerPass, or a zero divisor throws ArithmeticException.
            final int stripeMax = maxPerPass / minPerPass;
            final int bufMax = stripeMax * 12;
            final int bufSize = totalBufMax / bufMax;

            logic.getStriper().setColPerStripe(minPerPass);
            logic.getStriper().setStripeMax(stripeMax);
            logic.getStriper().setBuffMax(bufMax);
            logic.getStriper().setBuffSize(bufSize);

            Formatter f = new Formatter();
            f.format("Initializing Transpositor: minColsPerPass=%,d, maxColsPerPass=%,d, totalBufMax=%,d ", minPerPass, maxPerPass, totalBufMax);
            f.format("(StripeMax=%,d, ColPerStripe=%,d, MaxBuffers=%,d, BuffSize=%,d)", stripeMax, minPerPass, bufMax, bufSize);

            Transpositor.this.logger.info(f.toString());
        }

        /**
         * Returns def when the key is absent. A non-numeric value throws NumberFormatException.
         */
        public int getIntegerValue(Contract c, final String key, final int def) {
            int rv = def;
            Object o = c.get(key);
            if (null != o) {
                if (o instanceof Integer) {
                    rv = (Integer) o;
                }
                else {
                    rv = Integer.parseInt(o.toString());
                }
            }

            return rv;
        }
    }
}
