package uk.ac.ox.well.t2d.async.metadata;

import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.parser.ColumnParser;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

/**
 * Loads a table into the context: the path is read from the input property, the file is parsed
 * by the table parser and the result is stored under the output property.  A missing path that
 * is not required is skipped.
 */
public class MdataLdrBlock extends SubSection
{
    protected MetadataReader metadataReader = new MetadataReader();
    protected MetadataWriter metadataWriter = new MetadataWriter();
    protected TableParser tableParsr;
    protected String inputKey = null;

    public MdataLdrBlock()
    {
        super(false);
    }

    /**
     * @param parser the parser that turns the file into the stored value.
     */
    public void setParser(TableParser parser)
    {
        tableParsr = parser;
    }

    /**
     * @param key the property holding the path of the file to load.
     */
    public void setInputPropertyKey(String key)
    {
        inputKey = key;
        metadataReader.setPropertyKey(key);
    }

    /**
     * @param key the property under which the loaded value is stored.
     */
    public void setOutputPropertyKey(String key)
    {
        metadataWriter.setPropertyKey(key);
    }

    public MetadataReader getMetadataReader()
    {
        return metadataReader;
    }

    /**
     * Replaces the reader, which takes the input property key already set.
     *
     * @param rdr the new reader.
     */
    public void setMetadataReader(MetadataReader rdr)
    {
        metadataReader = rdr;
        if (null != inputKey) {
            metadataReader.setPropertyKey(inputKey);
        }
    }

    public MetadataWriter getMetadataWriter()
    {
        return metadataWriter;
    }

    /**
     * Sets the depth of the Metadata Writer
     *
     * @param depth levels above the received contract.
     * @return this block.
     */
    public MdataLdrBlock setDepth(int depth)
    {
        metadataWriter.setDepth(depth);
        return this;
    }

    /**
     * Links up the reader, file loading, parser and writer.
     */
    public void compose()
    {
        addProcessor(metadataReader);
        Bypass.NullBypass nullBypass = new Bypass.NullBypass();
        nullBypass.setBypassProcessor(tail);
        addProcessor(nullBypass);
        addProcessor(new FileLdrBlock.Character());
        addProcessor(tableParsr);
        addProcessor(metadataWriter);
    }

    /**
     * Executor uses commence to start, so make sure the blocks are built straight away.
     */
    @Override
    public void commence()
    {
        compose();
        super.commence();
    }

    /**
     * Loads the first column of a table into a Set.
     */
    public static class MdataSetLdrBlock extends MdataLdrBlock
    {
        public MdataSetLdrBlock()
        {
            ColumnParser cp = new ColumnParser();
            cp.setPayloadManager(new CollectionFactory.SetFactory().setReuse(false));
            setParser(cp);
        }
    }
}
