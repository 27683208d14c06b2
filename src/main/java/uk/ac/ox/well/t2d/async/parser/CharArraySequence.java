/*
 * Presents the characters of a char array from index from up to, but not including, to as a
 * CharSequence, without copying the array. init repoints an existing instance at new bounds and
 * clear detaches it, so one object can be reused for many slices. toString, toCharArray,
 * toByteArray and toStringBuilder are where characters are copied out of the shared array.
 */
package uk.ac.ox.well.t2d.async.parser;

public class CharArraySequence implements CharSequence
{

  /**
   * The array is shared with whoever supplied it, and from and to are absolute indices into it, so
   * the length is to minus from.
   */
  char[] str;
  int from;
  int to;


  public CharArraySequence() {
    clear();
  }

  public CharArraySequence(String str) {
    this( str.toCharArray() );
  }

  public CharArraySequence(char[] c) {
    str = c;
    from = 0;
    to = c.length;
  }

  public CharArraySequence(char[] c, int f, int t) {
    init( c, f, t );
  }

  @Override
  public final int length() {
    return to - from;
  }

  @Override
  public final char charAt(int index) {
    return str[ from + index ];
  }

  @Override
  public CharArraySequence subSequence(int start, int end) {
    // Both bounds are shifted by from, so the child indexes the same array: with from 4,
    // subSequence(1, 3) covers str[5] and str[6].
    return new CharArraySequence( str, from + start, from + end );
  }

  @Override
  public String toString() {
    // A cleared sequence has no array and returns null here rather than an empty string.
    if (null == str)  return null;
    return new String( str, from, length() );
  }

  public char[] toCharArray() {
    if (null == str)  return null;

    char[] chars = new char[ length() ];
    for (int i=0;  i < chars.length;  ++i) {
      chars[i] = str[ from + i ];
    }

    return chars;
  }

  public byte[] toByteArray() {
    if (null == str)  return null;

    byte[] chars = new byte[ length() ];
    for (int i=0;  i < chars.length;  ++i) {
      // The cast keeps only the low eight bits of each char.
      chars[i] = (byte) str[ from + i ];
    }

    return chars;
  }

  public void toStringBuilder(StringBuilder sb) {
    if (null != str) {
      for (int sz = length(), i=0;  i < sz;  ++i) {
        sb.append( str[ from + i ] );
      }
    }
  }

  public final boolean equalsCharSeq(CharSequence cs) {
    if ( length() != cs.length() )  return false;

    for (int i=0;  i < length();  ++i) {
      if ( charAt(i) != cs.charAt(i) ) {
        return false;
      }
    }

    return true;
  }

  public final boolean startsWith(CharSequence prefix) {
    if ( length() < prefix.length() )  return false;

    for (int i=0;  i < prefix.length();  ++i) {
      if ( charAt(i) != prefix.charAt(i) ) {
        return false;
      }
    }

    return true;
  }

  /**
   * Lets a parser reuse this instance for another slice; the bounds are stored as given, without
   * checks.
   */
  public final void init(char[] c, int f, int t) {
    str = c;
    from = f;
    to = t;
  }

  public int getStartIndex() {
    return from;
  }

  public int getEndIndex() {
    return to;
  }

  public char[] getArray() {
    return str;
  }

  public final void clear() {
    str = null;
    from = 0;
    to = 0;
  }
}
