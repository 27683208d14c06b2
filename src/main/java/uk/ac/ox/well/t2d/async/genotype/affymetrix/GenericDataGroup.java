/*
 * Reads one data group from a binary stream and then its data sets, one after another. initialize
 * registers four field handlers in order: two 4-byte file positions, a set count and a UTF-8 name.
 * Reading the count triggers addDataSet, and each InnerDataSet's complete stores itself and calls
 * addDataSet again, so only one unread data set is queued at a time until setCount sets have
 * finished. Each data set is given the file handler and this group as its group.
 */
package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Formatter;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.LongHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.UTF8StringHandler;

public class GenericDataGroup extends CompositeByteHandler
{
    public static final Logger LOGGER = LoggerFactory.getLogger(GenericDataGroup.class);
    private GenericDataHeader header;
    /**
     * Passed on to every data set; setHandler must be called before the set count is read, or the
     * data sets receive whatever is held then, which is null if it was never set.
     */
    private GenericDataFileHandler handler;
    protected long nextDataGroupPosition;
    protected long firstDataSetPosition;
    protected String name;
    /**
     * Number of data sets the group declares; dataSetList grows toward it.
     */
    protected int setCount;    
    protected List<GenericDataSet> dataSetList = new ArrayList<>();
    
    
    /**
     * @param hndlr
     * @return this for chaining
     */
    public GenericDataGroup setHandler(GenericDataFileHandler hndlr)
    {
        this.handler = hndlr;
        return this;
    }
    
    /**
     * @param hdr
     * @return this for chaining
     */
    public GenericDataGroup setDataHeader(GenericDataHeader hdr)
    {
        this.header = hdr;
        return this;
    }
    
    /**
     * @return header
     */
    public GenericDataHeader getHeader()
    {
        return header;
    }
    
    /**
     * @return name
     */
    public String getName()
    {
        return name;
    }
    
    @Override
    public ByteHandler initialize()
    {
        // Position values are read from four bytes and stored as long.
        addHandler(new LongHandler(){
            @Override
            public void setLong(long position)
            {
                nextDataGroupPosition = position;
            }
        }.setByteLength(4).setLabel("File pos of next data group"));
        addHandler(new LongHandler(){
            @Override
            public void setLong(long position)
            {
                firstDataSetPosition = position;
            }
        }.setByteLength(4).setLabel("File pos of first data set"));
        addHandler(new IntHandler(){
            @Override
            public void setInt(int count) throws Exception
            {
                setCount = count;
                // The name handler is registered after the count, but the first data set is queued
                // here as soon as the count arrives.
                addDataSet();
            }
        }.setLabel("Data Sets"));
        addHandler(new UTF8StringHandler(){
            @Override
            public void setString(String name) throws Exception
            {
                GenericDataGroup.this.name = name;
            }
        }.setLabel("Data Group Name"));
        
        return super.initialize();
    }

    @Override
    public String toString()
    {
        Formatter f = new Formatter();
        f.format("GenericDataGroup: Name=%s, NextGroupPos=%s, FirstDataSetPos=%s, Length=%s, Datasets=%s",
            name, nextDataGroupPosition, firstDataSetPosition, setCount, dataSetList);
        return f.toString();
    }

    /**
     * @return unmodifiable list of data sets read in so far
     */
    public List<GenericDataSet> getDataSets()
    {
        return Collections.unmodifiableList(dataSetList);
    }
    
    /**
     * Increment to handling the next data set in the Group
     */
    protected void addDataSet()
    {
        // Queues only while fewer sets are finished than declared: with setCount 3, sets are
        // queued at sizes 0, 1 and 2, and the call at size 3 does nothing; a count of 0 or less
        // queues none.
        if(setCount > dataSetList.size()) 
        {
            InnerDataSet ids = new InnerDataSet();
            ids.setHandler(this.handler).setGroup(this);
            ids.initialize();
            // Inserted at the front of the inherited stack, ahead of handlers already waiting
            // there.
            stack.add(0, ids);
        }
    }

    public class InnerDataSet extends GenericDataSet
    {
        @Override
        public void complete()
        {
            // Adding before addDataSet makes the size include this set, so the count check stops
            // after the last one.
            dataSetList.add(this);
            addDataSet();
        }
    }
}
