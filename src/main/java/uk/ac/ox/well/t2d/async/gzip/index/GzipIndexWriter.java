/*
 * Writes each index row as record offset, cumulative bytes read and cumulative compressed bytes,
 * tab separated. The totals are printed before the row's own sizes are added, so each line holds
 * the offsets at which its chunk starts.
 */
package uk.ac.ox.well.t2d.async.gzip.index;

import uk.ac.ox.well.t2d.async.parser.ListWriter;

public class GzipIndexWriter extends ListWriter{
    @Override
    protected ListWriterContext newContext() {
        Context cxt = new Context();
        cxt.setSeparator(separator);
        return cxt;
    }

    public static class Context extends ListWriter.ListWriterContext {
        StringBuilder sb = new StringBuilder();
        long readByteOffset = 0;
        long writByteOffset = 0;

        @Override
        public void clear() {
            super.clear();
            sb.setLength(0);
            readByteOffset = 0;
            writByteOffset = 0;
        }

        @Override
        protected String toString(Object value) {
            long[] array = (long[]) value;

            String str = formatString(array);

            // Example: rows that read 500 then 400 bytes and write 120 then 100 print offsets 0 0,
            // then 500 120, and a backstop row then prints 900 220.
            readByteOffset += array[2];
            writByteOffset += array[3];

            return str;
        }

        protected String formatString(long[] array) {
            sb.setLength(0);

            sb.append(array[1]).append("\t");
            sb.append(readByteOffset).append("\t");
            sb.append(writByteOffset);

            return sb.toString();
        }
    }
}
