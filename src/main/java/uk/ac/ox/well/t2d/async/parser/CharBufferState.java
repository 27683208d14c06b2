package uk.ac.ox.well.t2d.async.parser;

import java.nio.CharBuffer;

/**
 * Tracks the state of a scanner that iterates and processes
 * a character buffer.   Provides a friendlier encapsulation
 * of a {@link CharBuffer} when iterating through the character
 * sequence when scanning.  Tracks the relative position within the
 * current character buffer, allowing the character scanner
 * to isolate entire or partial tokens and to know when the
 * current buffer has been exhausted.   Also tracks the
 * overall position within the larger character stream
 * across all character buffers.
 * <p>
 * Context: character inputs and tokens can span arbitrary
 * borders of the {@link CharBuffer} instances produced
 * by readers.   For example, a tab-delimited record
 * are of arbitrary length and position in the underlying
 * character stream.   A single record can consume multiple
 * character buffers or just a portion of a single character
 * buffer.
 */
public abstract class CharBufferState
{

  /**
   * Sequence number for the current buffer instance.
   * Also indicates the total number of buffers seen.
   */
  private int bufferCount;

  /**
   * The total number of characters scanned across all character buffers.
   * Does not include the characters within the current buffer.
   */
  private long charCount;

  /**
   * The current buffer being scanned.
   */
  private CharBuffer currentBuffer;

  /**
   * Is the current buffer the last buffer to scan?
   */
  private boolean endOfStream;

  /**
   * The array of characters used by the current buffer.
   * Actual data values are in the range {@link #start} - {@link #stop}.
   */
  private char[] charArray;

  /**
   * The location in {@link #charArray} where this character buffer's data begins.
   */
  private int start;

  /**
   * The location in {@link #charArray} where this character buffer's data ends.
   */
  private int stop;

  /**
   * The scanner's current position within the current character buffer's data
   * <nobr/> -- {@link #charArray}[ {@link #start} ] ... {@link #position} ...
   * {@link #charArray}[ {@link #stop} - 1].  {@link #charArray}[ {@link #position} ] is
   * the current scanned character.
   */
  private int position;

  /**
   * The location in {@link #charArray} where the current token began.
   * Captured data values represent  {@link #charArray}[ {@link #chunkStart} .. {@link #position} ].
   * When a token ends within the current buffer, the value  {@link #charArray}[ {@link #chunkStart} .. {@link #position} - 1 ]
   * represents the token data.
   */
  private int chunkStart;


  /**
   * Clears all data fields.
   */
  public void clear() {
    bufferCount = 0;
    charCount = 0;
    currentBuffer = null;
    endOfStream = false;
    charArray = null;
    start = 0;
    stop = 0;
    position = 0;
    chunkStart = 0;
  }

  protected final boolean isCurrentBuffer() {
    return null != currentBuffer;
  }

  /**
   * Loads a buffer instance into this state.
   * Does NO checking on whether there is a current buffer.
   * Does NO save/merging of existing buffer data.
   * These should happen in a subclass.
   *
   * @param   cb  the new current buffer instance.
   * @param   eos flag indicating the new buffer is the last buffer.
   *
   * @see #isCurrentBuffer()
   */
  public void setup(CharBuffer cb, boolean eos) {
    // Counted before the buffer is used, so the first buffer is number 1.
    ++ bufferCount;
    currentBuffer = cb;
    endOfStream = eos;
    // Needs a buffer with an accessible array; CharBuffer.array() throws for direct or read-only
    // buffers.
    charArray = cb.array();
    // arrayOffset plus position turns the buffer position into an index in the backing array.
    // Example: offset 0, position 10, remaining 50 gives start 10 and stop 60.
    start = cb.arrayOffset() + cb.position();
    stop = start + cb.remaining();
    position = start;
    chunkStart = start;
  }

  /**
   * Clears the current buffer data.  Adds the buffer's size to the total character count.
   */
  public void tearDown() {
    // The whole buffer size is added, not just the scanned part, so the buffer should be fully
    // consumed before tearDown.
    charCount += (long) size();

    currentBuffer = null;
    endOfStream = false;
    charArray = null;
    start = 0;
    stop = 0;
    position = 0;
    chunkStart = 0;
  }

  protected final int bufferCount() {
    return bufferCount;
  }

  protected final char[] charArray() {
    return charArray;
  }

  protected final boolean isEndOfStream() {
    return endOfStream;
  }

  protected final int size() {
    return stop - start;
  }

  protected final int position() {
    return position;
  }

  /**
   * Valid only while hasRemaining is true; there is no bounds check.
   */
  protected final char currentChar() {
    return charArray[ position ];
  }

  protected final void nextPosition() {
    ++ position;
  }

  protected final int stop() {
    return stop;
  }

  protected final boolean hasRemaining() {
    return position < stop;
  }

  protected final int chunkStart() {
    return chunkStart;
  }

  protected final boolean hasCaptured() {
    // True when at least one character lies between chunkStart and position.
    return chunkStart < position;
  }

  protected final void setChunkStart() {
    // The next token starts after the current character, which is taken to be the separator.
    chunkStart = position + 1;
  }

  /**
   * Offset that converts an index in {@link #charArray} into a position
   * within the whole character stream.
   */
  protected final long globalOffset() {
    // Subtracting start maps array indexes onto stream offsets. Example: with 1000 characters
    // before and start 10, index 15 is at 990 + 15 = 1005.
    return charCount - start;
  }

  protected final long globalPosition() {
    // The plus one makes the result 1-based; in the example above, index 15 is stream position
    // 1006.
    return globalOffset() + position + 1L;
  }

}
