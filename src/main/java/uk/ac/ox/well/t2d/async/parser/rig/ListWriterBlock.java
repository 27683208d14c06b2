/*
 * Extends the character file writer block by registering a list writer and then an output path
 * builder, in that order, before the inherited commence starts the block.
 */
package uk.ac.ox.well.t2d.async.parser.rig;

import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.parser.ListWriter;

public class ListWriterBlock extends FileWrtrBlock.CharWrtr {
    protected ListWriter lw;
    protected OutputPathBuilder opf;

    public ListWriterBlock() {
        super();
        lw = new ListWriter<>();
        opf = new OutputPathBuilder();
    }
    @Override
    public void commence() {
        addProcessor(this.lw);
        addProcessor(opf);
        super.commence();
    }
}
