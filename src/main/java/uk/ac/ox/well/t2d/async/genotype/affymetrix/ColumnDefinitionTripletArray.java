package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.LongHandler;

/**
 * A list of column definitions.
 *
 */
public class ColumnDefinitionTripletArray extends CompositeByteHandler
{
    public static final Logger LOGGER = LoggerFactory.getLogger(ColumnDefinitionTripletArray.class);
    
    protected long columnNumber = 0;
    protected List<ColumnDefinitionTriplet> columns = new ArrayList<>();

    /**
     * Add a length instructor
     * @see uk.ac.ox.well.t2d.async.bin.ByteHandler#initialize()
     */
    @Override
    public ByteHandler initialize()
    {
        // The column count is read as 4 bytes before any definition.
        addHandler(new LongHandler(){
            @Override
            public void setLong(long count) throws Exception
            {
                columnNumber = count;
                // A count of zero or less adds no child handlers, so no definitions are read.
                if(0 < columnNumber)
                {
                    for(long i = 0; i < columnNumber; i++)
                    {
                        ChildHandler ch = new ChildHandler();
                        ch.initialize();
                        // One child is inserted per declared column at the front of the handler
                        // stack. Since all children are alike, their order among themselves does
                        // not matter.
                        ColumnDefinitionTripletArray.this.stack.add(0, ch);
                    }
                }
            }
        }.setByteLength(4).setLabel("Data Set Column Array"));
        return super.initialize();
    }

    @Override
    public String toString()
    {
        Formatter f = new Formatter();
        f.format("ColumnDefinitionTripletArray: Length=%s, %s",
            columnNumber, columns);
        return f.toString();
    }

    /**
     * Reads a single column definition and adds it to the array once complete.
     */
    public class ChildHandler extends ColumnDefinitionTriplet
    {
        @Override
        public void complete()
        {
            // Definitions are added only as they finish, so size() can lag columnNumber: a count
            // of 3 with 2 read gives columnNumber 3 and size 2.
            columns.add(this);
        }
    }
    
    /**
     * Return an unmodifiable view of the array. All operations other than query operations
     * will throw an UnsupportedOperationException.
     * @return read only view of the collection.
     */
    public List<ColumnDefinitionTriplet> getElements()
    {
        // The view is live, so it shows definitions added after it was taken.
        return Collections.unmodifiableList(columns);
    }
    
    /**
     * @return number of column definitions read so far
     */
    public int size()
    {
        return columns.size();
    }
    
    /**
     * Dumps a tab delimited listing of the name, type and size of every column definition.
     * @return the listing as a string to send to stdout or write to a file
     */
    public String toDump()
    {
        StringBuilder sb = new StringBuilder();
        // Each row holds the name, the type code in quotes and the size, separated by tabs.
        sb.append("KEY\tVALUE\tTYPE\n");
        for(int i = 0; i < columns.size(); i++)
        {
            ColumnDefinitionTriplet pt = columns.get(i);
            sb.append(pt.getName()).append("\t");
            sb.append("\"").append(pt.getType()).append("\"\t");
            sb.append(pt.getSize()).append("\n");
        }
        return sb.toString();
    }
}
