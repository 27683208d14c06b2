/*
 * Builds gzip header and footer bytes for output from properties held in a Contract. setup, or
 * unpackMetadata followed by resetFlags, loads the name, comment, text flag and subfields and
 * raises the matching FLG bits. toHeaderBytes then writes the fixed 10-byte prefix and appends
 * FEXTRA, name and comment in that order. toFooterBytes writes whatever CRC-32 and length were set
 * on the object.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;

public class GzipMetadataComposer extends GzipMetadata {
    public static final Charset US_ASCII = Charset.forName("US-ASCII");

    public static final String GZIP_TEXT_PROPERTY = "Gzip.Metadata.Text";
    public static final String GZIP_NAME_PROPERTY = "Gzip.Metadata.Name";
    public static final String GZIP_COMMENT_PROPERTY = "Gzip.Metadata.Comment";
    public static final String GZIP_SUBFIELDS_PROPERTY = "Gzip.Metadata.Subfields";


    public void setup(final Contract c) {
        unpackMetadata(c);
        resetFlags();
    }


    /**
     * The MTIME field is the current clock time rather than the stored time field. Bytes 8 and 9
     * (extra flags and OS) are left at zero.
     */
    public byte[] toHeaderBytes() {
        resetFlags();

        // Untrimmed header is a minimum of 10 bytes, plus zero terminated Name & Comment if they are there
        byte[] ba = new byte[10];
        ba[0] = MAGIC_NUMBER.get(0).byteValue();
        ba[1] = MAGIC_NUMBER.get(1).byteValue();
        ba[2] = DEFLATE_COMPRESSION;
        ba[3] = getFlags();
        byte[] mtime = getTimeBytes();
        System.arraycopy(mtime, 0, ba, 4, mtime.length);
        // The appends follow gzip order (extra field, then name, then comment), which is the order
        // GzipMetadataHandler reads them back.
        if (hasSubfields()) {
            ba = concat(ba, getFExtraBytes());
        }

        if (null != name ) {
            ba = concat(ba, toZeroTerminated(name));
        }
        if (null != comment) {
            ba = concat(ba, toZeroTerminated(comment));
        }

        return ba;
    }
    public ByteBuffer toHeaderByteBuffer() {
        return ByteBuffer.wrap(toHeaderBytes());
    }


    /**
     * Eight bytes: CRC-32 at 0 to 3, then the length at 4 to 7, each written as 32 bits.
     */
    public byte[] toFooterBytes() {
        byte[] ba = new byte[8];

        byte[] crcba = BinaryUtilities.longToBytesLe32(getCrc32());
        System.arraycopy(crcba, 0, ba, 0, crcba.length);
        byte[] lenba = BinaryUtilities.longToBytesLe32(getLength());
        System.arraycopy(lenba, 0, ba, 4, lenba.length);

        return ba;
    }
    public ByteBuffer toFooterByteBuffer() {
        return ByteBuffer.wrap(toFooterBytes());
    }


    /**
     * Absent keys leave name, comment or subfields null, and hasSubfields treats a null list as
     * empty. The text flag changes only when its key is present, and it must hold a Boolean.
     */
    public void unpackMetadata(final Contract c) {
        this.name = (String)c.get(GZIP_NAME_PROPERTY);
        this.comment = (String)c.get(GZIP_COMMENT_PROPERTY);
        if (c.containsKey(GZIP_TEXT_PROPERTY))
            this.setTextFlag((Boolean)c.get(GZIP_TEXT_PROPERTY));

        this.subfields = (List<Subfield>)c.get(GZIP_SUBFIELDS_PROPERTY);
    }

    /**
     * Only turns flags on, never off, so call it after the fields are final.
     */
    public void resetFlags() {
        if (hasSubfields()) {
            this.flags[2] = true;
        }
        if (null != this.name) {
            this.flags[3] = true;
        }
        if (null != this.comment) {
            this.flags[4] = true;
        }
    }

    public byte[] getTimeBytes() {
        // Despite the name, this first holds milliseconds and is then divided down to whole
        // seconds.
        long seconds = System.currentTimeMillis();
        seconds /= 1000;
        return BinaryUtilities.longToBytesLe32(seconds);
    }
    public byte[] getOsBytes() {
        byte[] bytes = new byte[1];
        bytes[0] = (byte)0xFF;
        return bytes;
    }

    /**
     * Encodes US-ASCII and appends a 0 terminator, so "ab" gives 'a','b',0. Null gives an empty
     * array.
     */
    public byte[] toZeroTerminated(final String value) {
        if (null != value) {
            byte[] valueBytes = value.getBytes(GzipMetadataComposer.US_ASCII);
            byte[] result = new byte[valueBytes.length + 1];
            System.arraycopy(valueBytes, 0, result, 0, valueBytes.length);
            result[ result.length - 1 ] = 0;
            return result;
        }
        return new byte[0];
    }

    /**
     * Concatenates every encoded subfield, then prefixes the total as 16-bit XLEN. One subfield
     * with 2 data bytes gives 6 bytes plus a 2-byte prefix, 8 in all.
     */
    public byte[] getFExtraBytes() {
        byte[] ba = new byte[0];
        if (null != this.subfields && !this.subfields.isEmpty()) {
            for (Subfield sf : this.subfields) {
                ba = concat(ba, sf.toByteArray());
            }
            if (ba.length>65535) {
                throw new RuntimeException("Unable to handle FEXTRA field greater than 16 bits in length. Found: " + ba.length);
            }
            byte[] len = BinaryUtilities.longToBytesLe16(ba.length);
            return concat(len, ba);
        }
        return ba;
    }

    /**
     * Arrays.copyOf sizes the result and keeps first; second is then copied in after it.
     */
    public static byte[] concat(final byte[] first, final byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }
}
