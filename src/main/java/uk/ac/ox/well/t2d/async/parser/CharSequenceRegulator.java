/*
 * Queues character sequences and copies them, in order, into CharBuffers as space allows. A
 * sequence can be split across several buffers. The SequenceWriter holds the one sequence
 * currently being copied and how far it has got, so flush can resume where the last buffer filled
 * up.
 */
package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;
import java.util.LinkedList;

public class CharSequenceRegulator
{
  protected LinkedList<CharSequence> queue;
  protected SequenceWriter writer;

  public CharSequenceRegulator() {
    queue = new LinkedList<>();
    writer = new SequenceWriter();
  }

  public final void clear() {
    queue.clear();
    writer.clear();
  }

  public final boolean hasRemaining() {
    return !queue.isEmpty() || writer.hasRemaining();
  }

  public final void append(CharArraySequence cas) {
    queue.add( cas );
  }

  public final void append(String st) {
    queue.add( st );
  }

  public final void append(CharSequence cs) {
    queue.add( cs );
  }

  /**
   * Any sequence left half-written by an earlier call is finished first, which keeps the output
   * order. Returns false as soon as cb is full while characters are still pending, and true only
   * when both the writer and the queue are empty. For example, with 3 chars free and "abcde"
   * queued, it writes "abc" and returns false; the next call writes "de".
   */
  public final boolean flush(CharBuffer cb) {
    if ( writer.hasRemaining() ) {
      writer.write( cb );
      if ( writer.hasRemaining() )  return false;
    }

    while ( !queue.isEmpty() ) {
      writer.init( queue.remove() );
      writer.write( cb );
      if ( writer.hasRemaining() )  return false;
    }

    return true;
  }

  @Override
  public String toString() {
    return "Writer: '" + writer + "', Queue:" + queue;
  }


  public class SequenceWriter
  {

    CharSequence seq;
    int seqLength;
    int start;

    public SequenceWriter() {
      seq = null;
      seqLength = 0;
      start = 0;
    }

    public void clear() {
      seq = null;
      seqLength = 0;
      start = 0;
    }

    public final void init(CharSequence cas) {
      seq = cas;
      seqLength = cas.length();
      start = 0;
    }

    /**
     * Clears the writer once its sequence is fully written, so later calls see no sequence at all.
     */
    public final boolean hasRemaining() {
      if (null == seq)  return false;
      if (start < seqLength) return true;

      clear();
      return false;
    }

    final void write(CharBuffer cbuf) {
      int rem = cbuf.remaining();
      if (0 == rem)  return;

      // Copies the smaller of what is left of the sequence and the room left in cbuf.
      int length = seqLength - start;
      if (rem < length)  length = rem;
      write(cbuf, start, length);
      start += length;
    }

    final void write(CharBuffer cbuf, int begin, int length) {
      // A CharArraySequence is copied straight from its backing array, offset by its start index.
      // A String is copied with put, which takes an end index, hence begin plus length. Any other
      // CharSequence is copied one char at a time.
      if ( seq instanceof CharArraySequence ) {
        CharArraySequence cas = (CharArraySequence) seq;
        cbuf.put( cas.getArray(), cas.getStartIndex() + begin, length );
      }
      else if ( seq instanceof String ) {
        String str = (String) seq;
        cbuf.put( str, begin, begin + length );
      }
      else {
        for (int end=begin + length; begin<end; ++begin) {
          cbuf.put( seq.charAt(begin) );
        }
      }
    }

    @Override
    public String toString() {
      if ( null == seq )  return "SequenceNulled";
      String str = seq.toString();
      if ( null == str )  return "SequenceArrayNulled";
      // Shows only the part not yet written.
      return str.substring(start);
    }

  }

}
