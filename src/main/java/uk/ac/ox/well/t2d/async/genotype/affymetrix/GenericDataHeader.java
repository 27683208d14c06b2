package uk.ac.ox.well.t2d.async.genotype.affymetrix;

import java.util.Formatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.bin.ByteHandler;
import uk.ac.ox.well.t2d.async.bin.CompositeByteHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.StringHandler;
import uk.ac.ox.well.t2d.async.bin.handlers.UTF8StringHandler;

/**
 * The header for the data section of the file.
 * <pre>
 * Index    Count   Type                      Description
 *   1          1   String                    DataType
 *   2          1   String                    guid
 *   3          1   UTF Encoded String        datetime
 *   4          1   UTF Encoded String        locale
 *   5          1   {@link ParameterTripletArray}     Parameter Array
 *   6          1   {@link GenericDataHeaderArray}    List of Parents
 * </pre>
 */
public class GenericDataHeader extends CompositeByteHandler
{
    public static final Logger LOGGER = LoggerFactory.getLogger(GenericDataHeader.class);
    private String dataType;
    private String guid;
    private String datetime;
    private String locale;
    private ParameterTripletArray parameterArray;
    private GenericDataHeaderArray parentArray;

    @Override
    public ByteHandler initialize()
    {
        // Fields are read in the order shown in the class table. The data type and guid use
        // StringHandler, while datetime and locale use UTF8StringHandler, so swapping handlers
        // changes how the bytes are decoded.
        addHandler(new StringHandler(){
            @Override
            public void setString(String dataType) throws Exception
            {
                GenericDataHeader.this.setDataType(dataType);
            }
        }.setLabel("Data Type"));
        addHandler(new StringHandler(){
            @Override
            public void setString(String guid) throws Exception
            {
                GenericDataHeader.this.setGuid(guid);
            }
        }.setLabel("Guid"));
        addHandler(new UTF8StringHandler(){
            @Override
            public void setString(String datetime) throws Exception
            {
                GenericDataHeader.this.setDatetime(datetime);
            }
        }.setLabel("Datetime"));
        addHandler(new UTF8StringHandler(){
            @Override
            public void setString(String locale) throws Exception
            {
                GenericDataHeader.this.setLocale(locale);
            }
        }.setLabel("Locale"));
        // The parameter array is stored only when it completes, so getParameterArray returns null
        // until then.
        addHandler(new ParameterTripletArray(){
            @Override
            public void complete()
            {
                GenericDataHeader.this.setParameterArray(this);
            }
        }.setLabel("Parameter Array"));
        // The parent list is read after the parameters and is likewise stored only when it
        // completes, so getParentArray stays null until then.
        addHandler(new GenericDataHeaderArray(){
            @Override
            public void complete()
            {
                GenericDataHeader.this.setParentArray(this);
            }
        }.setLabel("Parent Header Array"));
        return super.initialize();
    }

    @Override
    public String toString()
    {
        Formatter f = new Formatter();
        // The output label reads CommandConsoleHeader rather than the class name, and either array
        // may print as null if it has not completed.
        f.format("CommandConsoleHeader: DataType=%s, Guid=%s, Datetime=%s, Locale=%s, %s, %s",
            getDataType(), getGuid(), getDatetime(), getLocale(), getParameterArray(), getParentArray());
        return f.toString();
    }

    /**
     * @return the dataType
     */
    public String getDataType()
    {
        return this.dataType;
    }

    /**
     * @param dataType the dataType to set
     */
    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }

    /**
     * @return the guid
     */
    public String getGuid()
    {
        return this.guid;
    }

    /**
     * @param guid the guid to set
     */
    public void setGuid(String guid)
    {
        this.guid = guid;
    }

    /**
     * @return the datetime
     */
    public String getDatetime()
    {
        return this.datetime;
    }

    /**
     * @return the locale
     */
    public String getLocale()
    {
        return this.locale;
    }

    /**
     * @return the parameterArray
     */
    public ParameterTripletArray getParameterArray()
    {
        return this.parameterArray;
    }

    /**
     * @param datetime the datetime to set
     */
    public void setDatetime(String datetime)
    {
        this.datetime = datetime;
    }

    /**
     * @param locale the locale to set
     */
    public void setLocale(String locale)
    {
        this.locale = locale;
    }

    /**
     * @param parameterArray the parameterArray to set
     */
    public void setParameterArray(ParameterTripletArray parameterArray)
    {
        this.parameterArray = parameterArray;
    }

    /**
     * @return the parentArray
     */
    public GenericDataHeaderArray getParentArray()
    {
        return this.parentArray;
    }

    /**
     * @param parentArray the parentArray to set
     */
    public void setParentArray(GenericDataHeaderArray parentArray)
    {
        this.parentArray = parentArray;
    }

}
