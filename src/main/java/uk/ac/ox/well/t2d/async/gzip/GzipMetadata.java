/*
 * Holds the fields of one gzip member header and footer: flag bits, modification time, extra
 * flags, OS byte, optional name, comment and FEXTRA subfields, plus the CRC-16, CRC-32 and
 * uncompressed length. Parsing subclasses fill the fields through the protected setters, which
 * take raw header bytes. Composing subclasses read them back to build header and footer bytes. The
 * nested Subfield type encodes and decodes a single FEXTRA entry, and setSubfields walks a whole
 * FEXTRA payload by chaining Subfield decodes until the bytes run out.
 */
package uk.ac.ox.well.t2d.async.gzip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import uk.ac.ox.well.t2d.async.bin.BinaryUtilities;

public class GzipMetadata {
    /**
     * The two gzip identification bytes, stored as signed Java bytes in an unmodifiable list so
     * callers cannot alter them.
     */
    public static final List<Byte> MAGIC_NUMBER = magicNumbers();

    /**
     * The gzip compression-method byte value for deflate, checked when reading a header and
     * written when composing one.
     */
    public static final int DEFLATE_COMPRESSION = 8;
    /**
	 * Index 0 - Text flag
	 * Index 1 - Crc16 flag
	 * Index 2 - Extra Fields flag
	 * Index 3 - Name flag
	 * Index 4 - Comment flag
	 */
    protected boolean[] flags;
    /**
     * Milliseconds since the epoch, because setTime scales the header's seconds by 1000 and
     * toString formats it with %tc.
     */
    protected long time;
    /**
     * Stored as the signed header byte, so a raw byte above 127 reads back as a negative int.
     */
    protected int extraFlags;
    /**
     * Same signed-byte rule as extraFlags.
     */
    protected int os;
    protected String name;
    protected String comment;
    /**
     * Filled from the two optional header bytes that follow the name and comment when the CRC-16
     * flag is set.
     */
    protected long crc16;
    /**
     * Uncompressed size. validateFooter sets it to the full long count, not the 32-bit value
     * stored in the footer.
     */
    protected long length;
    protected long crc32;
    protected List<Subfield> subfields;

    /**
     * Only hasNextBlock and getNextBlock read this. The copy constructor and clear both leave it
     * null.
     */
    protected GzipMetadata nextBlock;

    public GzipMetadata() {
        // Eight slots, so setFlags can record every bit of the FLG byte, although only the first
        // five have accessors.
        this.flags = new boolean[8];
        this.name = null;
        this.comment = null;

        this.time = 0;
        this.extraFlags = 0;
        this.os = 0;
        this.crc16 = 0;
        this.crc32 = 0;
        this.length = 0;

        this.nextBlock = null;

        this.subfields = new ArrayList<>();
    }

    /**
     * The copy gets its own flags array and its own subfield list, but shares the Subfield objects
     * and the name and comment strings. The link to a following block is not carried over.
     */
    public GzipMetadata(final GzipMetadata gzm) {
        this.flags = gzm.flags.clone();
        this.name = gzm.name;
        this.comment = gzm.comment;
        this.time = gzm.time;
        this.extraFlags = gzm.extraFlags;
        this.os = gzm.os;
        this.crc16 = gzm.crc16;
        this.crc32 = gzm.crc32;
        this.length = gzm.length;
        this.nextBlock = null;
        this.subfields = null == gzm.subfields ? null : new ArrayList<>(gzm.subfields);
    }

    public void clear() {
        this.flags = new boolean[8];
        this.name = null;
        this.comment = null;

        this.time = 0;
        this.extraFlags = 0;
        this.os = 0;
        this.crc16 = 0;
        this.crc32 = 0;
        this.length = 0;

        this.nextBlock = null;

        // Empties the existing list in place rather than replacing it, so any caller still holding
        // the list from getSubfields sees it empty.
        this.subfields.clear();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        Formatter f = new Formatter(sb);
        f.format("TEXT FLAG %b\n", isTextFlag());
        f.format("CRC 16 FLAG %b\n", isCrc16Flag());
        f.format("EXTRA FIELDS FLAG %b\n", isExtraFieldsFlag());
        f.format("NAME FLAG %b\n", isNameFlag());
        f.format("COMMENT FLAG %b\n", isCommentFlag());
        // %tc needs a millisecond value, which is why setTime stores milliseconds.
        f.format("TIME: %tc\n", getTime());
        f.format("EXTRA FLAGS: %d\n", getExtraFlags());
        f.format("OS: %d\n", getOs());
        f.format("NAME: %s\n", getName());
        f.format("COMMENT: %s\n", getComment());
        f.format("SUBFIELDS: %s\n", getSubfields());
        f.format("CRC16: %d\n", getCrc16());
        f.format("LENGTH: %s\n", getLength());
        f.format("CRC32: %d\n", getCrc32());
        f.format("Next Gzip Block: %s%n", hasNextBlock());
        f.flush();
        return sb.toString();
    }

    public boolean hasNextBlock() {
        return (null != nextBlock);
    }
    public GzipMetadata getNextBlock() {
        return this.nextBlock;
    }


    public boolean isTextFlag() {
        return flags[0];
    }

    public void setTextFlag(boolean value) {
        this.flags[0] = value;
    }

    public boolean isCrc16Flag() {
        return flags[1];
    }

    public boolean isExtraFieldsFlag() {
        return flags[2];
    }

    public boolean isNameFlag() {
        return flags[3];
    }

    public boolean isCommentFlag() {
        return flags[4];
    }

    public long getTime() {
        return time;
    }

    public int getExtraFlags() {
        return extraFlags;
    }

    public int getOs() {
        return os;
    }

    public String getName() {
        return name;
    }

    public String getComment() {
        return comment;
    }

    public long getCrc16() {
        return crc16;
    }

    public long getCrc32() {
        return crc32;
    }

    public void setCrc32(long value) {
        this.crc32 = value;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long value) {
        this.length = value;
    }

    /**
     * Tests each bit from lowest to highest. For example, 0x0C sets flags[2] (extra fields) and
     * flags[3] (name) and clears the rest.
     */
    protected void setFlags(final byte flagBits) {
        int mask = 1;
        this.flags[0] = (flagBits & mask)  == mask;
        mask <<= 1;
        this.flags[1] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[2] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[3] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[4] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[5] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[6] = (flagBits & mask) == mask;
        mask <<= 1;
        this.flags[7] = (flagBits & mask) == mask;
    }

    /**
     * Rebuilds only bits 0 to 4, so any of bits 5 to 7 captured by setFlags are dropped. A text
     * and comment flag pair gives 1 | 16 = 0x11.
     */
    protected byte getFlags() {
        byte flagBits = 0;

        if (flags[0]) flagBits |= 1;
        if (flags[1]) flagBits |= 1 << 1;
        if (flags[2]) flagBits |= 1 << 2;
        if (flags[3]) flagBits |= 1 << 3;
        if (flags[4]) flagBits |= 1 << 4;

        return flagBits;
    }

    protected void setCrc16(final byte[] bytes) {
        crc16 = BinaryUtilities.bytesToLongLe(bytes);
    }

    /**
     * The header stores seconds, so the result is scaled to milliseconds. A header value of 2
     * becomes 2000.
     */
    protected void setTime(final byte[] bytes) {
        time = BinaryUtilities.bytesToLongLe(bytes);
        time *= 1000l;
    }

    protected void setExtraFlags(final byte value) {
        this.extraFlags = value;
    }

    protected void setOs(final byte value) {
        this.os = value;
    }

    public List<Subfield> getSubfields() {
        return subfields;
    }
    /**
     * Decodes subfields back to back, each starting where the previous one ended. A 10-byte
     * payload holding a 2-byte-data subfield and a 0-byte-data subfield advances offset 0 to 6,
     * then 6 to 10, and stops.
     */
    protected void setSubfields(final byte[] bytes) {
        this.subfields.clear();
        int offset = 0;

        while(offset < bytes.length) {
            Subfield sf = new Subfield();
            sf.fromByteArray(bytes, offset);
            offset += sf.getLength();

            this.subfields.add(sf);
        }
    }
    public boolean hasSubfields() {
        return ((null != this.subfields) && (!this.subfields.isEmpty()));
    }

    /**
     * Both sides are signed bytes (139 is held as -117), so the unboxed Byte comparison matches
     * raw header bytes directly. The array must have at least two elements.
     */
    protected boolean isMagicNumber(final byte[] magicNumber) {
        return ((MAGIC_NUMBER.get(0) == magicNumber[0]) && (MAGIC_NUMBER.get(1) == magicNumber[1]));
    }

    protected static List<Byte> magicNumbers() {
        ArrayList<Byte> list = new ArrayList<Byte>();
        list.add(new Byte((byte)31));
        list.add(new Byte((byte)139));
        return Collections.unmodifiableList(list);
    }

    /**
     * One FEXTRA entry laid out as two id bytes, a two-byte little-endian data length, then the
     * data itself.
     */
    public static class Subfield {
        private byte[] id;
        private byte[] data;

        public int getDataLength() {
            return getData().length;
        }
        /**
         * Encoded size including the 4-byte id and length prefix. setSubfields uses it to advance
         * to the next entry.
         */
        public int getLength() {
            return getData().length + 4;
        }
        public byte[] getDataLengthArray() {
            return BinaryUtilities.longToBytesLe16( getDataLength());
        }

        public byte[] getId() {
            return id;
        }
        public byte getId1() {
            return id[0];
        }
        public byte getId2() {
            return id[1];
        }

        public void setId(byte[] id) {
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }
        public void setData(byte[] data) {
            // The length prefix has only 16 bits, so data longer than 65535 bytes could not be
            // encoded.
            if (data.length > 65535) {
                throw new RuntimeException("Gzip unable to handle Subfied data sections greater than length 65535");
            }
            this.data = data;
        }

        public byte[] toByteArray() {
            byte[] ba = new byte[getDataLength() + 4];
            ba[0] = id[0];
            ba[1] = id[1];
            byte[] len = getDataLengthArray();
            System.arraycopy(len, 0, ba, 2, len.length);

            System.arraycopy(data, 0, ba, 4, data.length);
            return ba;
        }
        /**
         * Reads one entry starting at offset. With bytes 'A','B',3,0 followed by three data bytes,
         * dlen is 3 and getLength later reports 7. It throws ArrayIndexOutOfBoundsException if the
         * declared length runs past the array.
         */
        public void fromByteArray(final byte[] ba, final int offset) {
            id = new byte[2];
            id[0] = ba[offset + 0];
            id[1] = ba[offset + 1];

            byte[] len = new byte[2];
            len[0] = ba[offset + 2];
            len[1] = ba[offset + 3];

            int dlen = (int)BinaryUtilities.bytesToLongLe(len);
            data = new byte[dlen];

            for (int i=0 ; i<data.length ; i++) {
                data[i] = ba[offset + 4 + i];
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            Formatter f = new Formatter(sb);
            f.format("ID: %d %d, Length: %d, Data:", this.id[0], this.id[1], getDataLength());
            for (byte b : data) {
                f.format(" %x", b);
            }
            // Shows the data bytes as one little-endian number as well as in hex.
            f.format(", DataAsInteger: %d", BinaryUtilities.bytesToLongLe(this.data));
            return sb.toString();
        }
    }
}
