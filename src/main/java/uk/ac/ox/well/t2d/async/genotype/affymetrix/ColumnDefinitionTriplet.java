package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.IntHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.UTF8StringHandler;

/**
 * Description of column data within a GenericDataGroup.  
 * <ul>
 *  <li>name Name of this column of data</li>
 *  <li>type A single byte giving the column's data type (see {@link #getTypeLabel(int)})</li>
 *  <li>size - the number of bytes to align and get the data</li>
 * </ul>
 */
public abstract class ColumnDefinitionTriplet extends CompositeByteHandler
{
    public static final Logger LOGGER = LoggerFactory.getLogger(ColumnDefinitionTriplet.class);
    private String name;
    private int type;
    private int size;

    @Override
    public ByteHandler initialize()
    {
        // Handlers read in the order they are added: name, then type, then size. This order must
        // match the byte layout.
        addHandler(new UTF8StringHandler(){
            @Override
            public void setString(String name) throws Exception
            {
                ColumnDefinitionTriplet.this.setName(name);
            }
        }.setLabel("ColumnDefinitionTriplet: Name"));
        // The type is read from a single byte.
        addHandler(new IntHandler(){
            @Override
            public void setInt(int type) throws Exception
            {
                ColumnDefinitionTriplet.this.setType(type);
            }
        }.setByteLength(1).setLabel("ColumnDefinitionTriplet: Type"));
        // The size uses the IntHandler's default byte length, unlike the one-byte type.
        addHandler(new IntHandler(){
            @Override
            public void setInt(int size) throws Exception
            {
                ColumnDefinitionTriplet.this.setSize(size);
            }
        }.setLabel("ColumnDefinitionTriplet: Size"));
        
        // The handlers must be added before super.initialize runs.
        return super.initialize();
    }

    @Override
    public String toString()
    {
        Formatter f = new Formatter();
        // This calls getTypeLabel, so toString throws for an unknown type code.
        f.format("Nam=%s, Typ=%s, Siz=%s", getName(), getTypeLabel(), getSize());
        return f.toString();
    }
    
    public String getTypeLabel()
    {
        return getTypeLabel(getType());
    }

    /**
     * Codes 0 to 8 map to labels; any other code throws IllegalArgumentException with the code as
     * its message.
     */
    public String getTypeLabel(int i)
    {
        switch(i)
        {
            case 0:
                return "BYTE";
            case 1:
                return "UBYTE";
            case 2:
                return "SHORT";
            case 3:
                return "USHORT";
            case 4:
                return "INT";
            case 5:
                return "UINT";
            case 6:
                return "FLOAT";
            case 7:
                return "STRING";
            case 8:
                return "USTRING";    
        }
        
        throw new IllegalArgumentException("" + i);
    }
   
    /**
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * @return the type
     */
    public int getType()
    {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(int type)
    {
        this.type = type;
    }

    /**
     * @return the size
     */
    public int getSize()
    {
        return size;
    }

    /**
     * @param size the size to set
     */
    public void setSize(int size)
    {
        this.size = size;
    }
}
