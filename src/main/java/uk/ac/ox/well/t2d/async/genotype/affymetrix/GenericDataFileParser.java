package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;

/**
 *
 * Parses a generic data file: the file header, the data header and then each data group in turn.
 * @see GenericFileHeader
 */
public class GenericDataFileParser extends CompositeByteHandler
{
    GenericDataFileHandler handler;
    GenericFileHeader fileHeader;
    GenericDataHeader dataHeader;
    List<GenericDataGroup> dataGroupList = new ArrayList<>();
    /**
     * @param hndlr
     * @return this for chaining
     */
    public GenericDataFileParser setHandler(GenericDataFileHandler hndlr)
    {
        this.handler = hndlr;
        return this;
    }
    
    @Override
    public ByteHandler initialize()
    {
        // The file header, data header and first data group are read in that order, following the
        // byte layout.
        fileHeader = new GenericFileHeader();
        addHandler(fileHeader);
        dataHeader = new GenericDataHeader();
        addHandler(dataHeader);
        // setHandler must be called before initialize, or this group and every later one get a
        // null handler.
        addHandler(new InnerDataGroup().setHandler(this.handler));
        return super.initialize();
    }

    public class InnerDataGroup extends GenericDataGroup
    {
        @Override
        public void complete()
        {
            dataGroupList.add(this);
            // Each finished group queues the next until the count is reached. With a count of 3,
            // groups 1 and 2 queue one each; the first group is always read, even with a count of
            // 0.
            if(fileHeader.dataGroupNumber.intValue() > dataGroupList.size())
            {
                InnerDataGroup igd = new InnerDataGroup();
                igd.setHandler(GenericDataFileParser.this.handler);
                igd.initialize();
                // queue the next group on the parser, not on this group
                GenericDataFileParser.this.stack.add(0, igd);
            }
        }
    }
}
