/*
 * Parses a gzip header one byte at a time and checks the 8-byte footer. Each header field has a
 * small handler object. Handlers sit on a stack in field order, and each one pops off when it has
 * consumed its field. Handlers for optional fields report themselves inactive when the flag bits
 * already parsed say the field is absent. Handlers write parsed values into the inherited fields,
 * so the flags set early decide which later handlers run. Footer bytes are collected separately,
 * and validateFooter compares them with the CRC-32 and length the caller computed.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.util.Formatter;
import java.util.Stack;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;
import uk.ac.ox.well.t2d.async.bin.ByteArrayHandler;
import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.ZeroTerminatedHandler;

public class GzipMetadataHandler extends GzipMetadata {
    /**
     * The top of the stack is always the handler for the next expected header field.
     */
    protected Stack<ByteHandler> stack;
    protected boolean isHeaderComplete;
    /**
     * Counts every byte passed to nextHeader.
     */
    protected int headerLength;
    /**
     * Holds the last 8 bytes fed to nextFooter. It reports full once 8 have arrived.
     */
    protected ByteArrayWindow footer;

    public GzipMetadataHandler() {
        super();
        this.stack = new Stack<ByteHandler>();
        this.footer = new ByteArrayWindow(8);
        setup();
    }

    public boolean isHeaderComplete() {
        return this.isHeaderComplete;
    }
    public boolean isFooterComplete() {
        return this.footer.isFull();
    }

    /**
     * Pushed in reverse so MagicNumberHandler is on top. Pops then run in header order: magic,
     * method, flags, time, extra flags, OS, extra field, name, comment, CRC-16.
     */
    protected final void setup() {
        this.isHeaderComplete = false;
        this.footer.clear();

        stack.clear();
        stack.push(new Crc16Handler());
        stack.push(new CommentHandler());
        stack.push(new NameHandler());
        stack.push(new ExtraFieldsHandler());
        stack.push(new OsHandler());
        stack.push(new ExtraFlagsHandler());
        stack.push(new TimeHandler());
        stack.push(new FlagHandler());
        stack.push(new CompressionMethodHandler());
        stack.push(new MagicNumberHandler());
    }

    @Override
    public void clear() {
        super.clear();
        setup();
    }

    /**
     * Returns true once every handler has been consumed. The exceptions come from handlers
     * rejecting the magic number or compression method.
     */
    public boolean nextHeader(final byte input) throws Exception {
        this.headerLength += 1;

        if (!stack.empty() && stack.peek().next(input)) {
            stack.pop();
        }

        // Runs after each completed field, so an optional handler is judged only once the flag
        // byte has been parsed. If every remaining handler is inactive, the byte that finishes the
        // current field also completes the header.
        while(!stack.empty() && !stack.peek().isActive()) {
            stack.pop();
        }

        if (stack.isEmpty()) {
            this.isHeaderComplete = true;
            return true;
        }
        else {
            return false;
        }
    }
    public boolean nextFooter(final byte input) {
        this.footer.nextByte(input);
        return this.footer.isFull();
    }

    /**
     * Throws GzipException unless exactly 8 footer bytes were captured and both values match. The
     * fields are only updated on success.
     */
    protected void validateFooter(final long actualCrc32, final long actualLength) throws GzipException {
        ByteArrayWindow window = footer;
        if (8 != window.getCount()) {
            throw new GzipException("Expecting a footer of 8 bytes. Found: " +window.getCount());
        }

        // Footer layout: CRC32 followed by ISIZE; the window holds the newest byte first
        byte[] bytes = window.getArray();
        long ftrCrc32 = BinaryUtilities.captureLong(bytes, 4, 4);
        long ftrLength = BinaryUtilities.captureLong(bytes, 0, 4);

        // ISIZE holds the length modulo 2^32, so a stream of 4294967297 bytes is compared as 1.
        long length32 = (actualLength & 0xffffffffL);
        if (ftrLength == length32 && ftrCrc32 == actualCrc32) {
            this.length = actualLength;
            this.crc32 = actualCrc32;
        }
        else {
            Formatter f = new Formatter();
            f.format("Mismatch when reading Gzip footer. Found in file ISIZE=%,d[%,d] & CRC32=%,d, found in footer ISIZE=%,d & CRC32=%,d",
                    length32, actualLength, actualCrc32,
                    ftrLength, ftrCrc32);
            throw new GzipException(f.toString());
        }
    }


    public class MagicNumberHandler extends ByteArrayHandler {
        public MagicNumberHandler() {
            super(2);
        }

        @Override
        public void setField(final byte[] bytes) throws GzipException {
            if (!isMagicNumber(bytes)) {
                Formatter f = new Formatter();
                f.format("Incorrect Gzip Magic Number, found: %x %x", bytes[0], bytes[1]);
                throw new GzipException(f.toString());
            }
        }
    }
    public class CompressionMethodHandler extends ByteHandler {
        @Override
        public boolean next(final byte input) throws Exception {
            // DEFLATE_COMPRESSION is cast so the comparison is made between bytes.
            if (input != (byte)DEFLATE_COMPRESSION) {
                Formatter f = new Formatter();
                f.format("Incorrect Compression method. Expecting %d, found: %d", DEFLATE_COMPRESSION, input);
                throw new GzipException(f.toString());
            }
            return true;
        }

        @Override
        public boolean isActive() {
            return true;
        }
    }
    public class FlagHandler extends ByteHandler {
        @Override
        public boolean next(final byte input) {
            setFlags(input);
            return true;
        }

        @Override
        public boolean isActive() {
            return true;
        }
    }
    public class TimeHandler extends ByteArrayHandler {
        public TimeHandler() {
            super(4);
        }

        @Override
        public void setField(final byte[] bytes) throws GzipException {
            setTime(bytes);
        }
    }
    public class ExtraFlagsHandler extends ByteArrayHandler {
        public ExtraFlagsHandler() {
            super(1);
        }

        @Override
        public void setField(final byte[] bytes) throws GzipException {
            setExtraFlags(bytes[0]);
        }
    }
    public class OsHandler extends ByteArrayHandler {
        public OsHandler() {
            super(1);
        }

        @Override
        public void setField(final byte[] bytes) throws GzipException {
            setOs(bytes[0]);
        }
    }
    /**
     * Reads the two XLEN bytes, then collects that many payload bytes before handing them to
     * setSubfields. It uses the inherited index to count bytes consumed.
     */
    public class ExtraFieldsHandler extends ByteHandler {
        byte b1 = 0;
        byte b2 = 0;
        byte[] array = null;
        @Override
        public boolean isActive() {
            return isExtraFieldsFlag();
        }
        @Override
        public boolean next(final byte input) {
            if(index==0) {
                b1 = input;
                index += 1;
                return false;
            }
            else if (index ==1) {
                b2 = input;
                index += 1;
                // 0xFF is needed otherwise will get sign extensions
                int length = ((0xFF & b2) << 8 )| (0xFF & b1);
                // An empty extra field finishes immediately, with no array and no subfields
                // parsed.
                if (0==length) {
                    return true;
                }
                array = new byte[length];
                return false;
            }
            array[index-2] = input;
            index += 1;
            // Done once index reaches length plus 2, counting the two XLEN bytes.
            if (index-2 >= array.length) {
                setSubfields(array);
                return true;
            }
            else {
                return false;
            }
        }
    }
    public class Crc16Handler extends ByteArrayHandler {
        public Crc16Handler() {
            super(2);
        }

        @Override
        public boolean isActive() {
            return isCrc16Flag();
        }

        @Override
        public void setField(final byte[] bytes) throws GzipException {
            setCrc16(bytes);
        }
    }

    public class NameHandler extends ZeroTerminatedHandler {
        @Override
        public boolean isFlagSet() {
            return isNameFlag();
        }
        @Override
        public void setField(final String value) {
            // Qualified so the outer object's name is set, rather than any field the handler
            // inherits.
            GzipMetadataHandler.this.name = value;
        }
    }
    public class CommentHandler extends ZeroTerminatedHandler {
        @Override
        public boolean isFlagSet() {
            return isCommentFlag();
        }
        @Override
        public void setField(final String value) {
            GzipMetadataHandler.this.comment = value;
        }
    }
}
