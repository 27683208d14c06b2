/*
 * Gives the splitter a line-ending chunker that uses this object's lines-per-chunk count, which
 * defaults to 1000, so every chunk holds that many lines except possibly the last.
 */
package uk.ac.ox.well.t2d.async.parser.csv;

public class LineEndingSplitter
    extends Splitter
{
    private int linesPerChunk = 1000;

    public LineEndingSplitter() {
    }

    @Override
    protected SplitterChunker newChunker() {
        LineEndingChunker chnkr = new LineEndingChunker();
        chnkr.setLinesPerChunk(this.linesPerChunk);
        return chnkr;
    }

    public int getLinesPerChunk() {
        return linesPerChunk;
    }

    /**
     * No check is made here; a value of zero or less only throws an IllegalArgumentException
     * later, when newChunker passes it to the chunker.
     */
    public void setLinesPerChunk(int linesPerChunk) {
        this.linesPerChunk = linesPerChunk;
    }
}
// end of class LineEndingSplitter
