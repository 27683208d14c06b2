package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.util.Collection;
import java.util.Formatter;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyReporter;
import uk.ac.ox.well.t2d.async.metadata.SuffixFileFinder;
import uk.ac.ox.well.t2d.async.metadata.SuffixMdataRdr;
import uk.ac.ox.well.t2d.async.parser.ColumnParser;
import uk.ac.ox.well.t2d.async.parser.MapParser;

/**
 * Loads a list index and an optional remap table from suffix-named files, then rewrites the index
 * in place using that table.
 */
public class IndexLoaderBlock extends SubSection {
	// Key to store remap list, for use when remapping the main index
	public static final String REMAP_KEY = "IndexLoaderBlock.Remap";

	// The List<String> index file
	SuffixMdataRdr listSfxRdr = new SuffixMdataRdr();
	ColumnParser.ListLdrBlock listLdr = new ColumnParser.ListLdrBlock();
	IndexRprtr listRprtr = new IndexRprtr();

	// The remap table
	SuffixFileFinder mapFinder = new SuffixFileFinder();
	MapParser.HashMapLdrBlock mapLdr = new MapParser.HashMapLdrBlock();
	RemapRprtr mapRprtr = new RemapRprtr();

	// List remap application, if remap existed.
	MetadataReader listRdr = new MetadataReader();
	ListRemapper remapper = new ListRemapper();

	/**
	 * The index is required and the remap table optional by default. setIsRequired changes only
	 * the index side, so the remap file is never required.
	 */
	public IndexLoaderBlock() {
		listRprtr.setIsRequired(true);
		listSfxRdr.setIsRequired(true);
		mapRprtr.setIsRequired(false);
		mapFinder.setIsRequired(false);
	}

	/**
	 * Sets the property in the Contract that will hold the
	 * path to the CSV to load.
	 * @param key Input property key
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setInputPropertyKey(String key) {
		listLdr.setInputPropertyKey(key);
		// Both loaders read the same input property. The remap file differs only by the suffix it
		// looks for.
		mapLdr.setInputPropertyKey(key);
		return this;
	}

	/**
	 * Set the Property Key, to which the loaded data be written.
	 * @param key Output property key
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setOutputPropertyKey(String key) {
		listLdr.setOutputPropertyKey(key);
		listRprtr.setKey(key);
		// The remap table always goes under REMAP_KEY, whatever output key is given, so
		// ListRemapper can read it from a fixed key.
		mapLdr.setOutputPropertyKey(REMAP_KEY);
		mapRprtr.setKey(REMAP_KEY);
		listRdr.setPropertyKey(key);
		remapper.setMapPropertyKey(REMAP_KEY);
		return this;
	}

	/**
	 * Sets the suffix to look for. For the file to load the
	 * suffix is used as the extension to the input property.
	 * For a remap file, ".remap" is appended to this suffix.
	 * @param suffix The extension to seek.
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setSuffix(String suffix) {
		listSfxRdr.setSuffix(suffix);
		// For example, suffix "csv" makes the remap finder look for "csv.remap".
		mapFinder.setSuffix(suffix + "." + "remap");
		return this;
	}

	/**
	 * Set the Depth at which this loads data into the
	 * Contract, for both the index and the remap table.
	 * @param depth Depth passed to the metadata writers.
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setDepth(int depth) {
		listLdr.getMetadataWriter().setDepth(depth);
		mapLdr.getMetadataWriter().setDepth(depth);
		return this;
	}

	/**
	 * Sets the label printed by the <code>PropertyReporter</code>s
	 * associated with this IndexLoaderBlock.
	 * @param label Label of the index
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setLabel(String label) {
		listRprtr.setLabel(label);
		mapRprtr.setLabel(label);
		remapper.setLabel(label);
		return this;
	}

	/**
	 * Sets whether this block must successfully load a
	 * List<String> index to continue.
	 * @param isRequired Whether the index is required
	 * @return This IndexLoaderBlock
	 */
	public IndexLoaderBlock setIsRequired(boolean isRequired) {
		// Only the index reporter and finder follow this flag. The remap side keeps the false set
		// in the constructor.
		listRprtr.setIsRequired(isRequired);
		listSfxRdr.setIsRequired(isRequired);
		return this;
	}

	/**
	 * Commences this SubSection.
	 */
	@Override
	public void commence() {
		// Readers are attached here rather than in the constructor, so suffix and keys set
		// beforehand take effect before the processors are added.
		listLdr.setMetadataReader(listSfxRdr);
		addProcessor(listLdr);
		addProcessor(listRprtr);

		mapLdr.setMetadataReader(mapFinder);
		addProcessor(mapLdr);
		addProcessor(mapRprtr);

		// Order matters: ListRemapper casts the bucket payload to a List and takes the map from
		// the contract. Both loaders must run first, and listRdr must sit directly before
		// remapper.
		addProcessor(new MetadataReader().setPropertyKey(REMAP_KEY));
		addProcessor(listRdr);
		addProcessor(remapper);

		super.commence();
	}


	public static class IndexRprtr extends PropertyReporter.CollectionRprtr {

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void toFormatter(Formatter formatter, Contract contract, Object value) {
			// The reported value is cast to Collection, so any other type throws
			// ClassCastException.
			Collection collection = (Collection) value;
			String clsLbl = getClassLabel(collection);
			formatter.format("Loaded index '%s', a %s of size %d", label, clsLbl, collection.size());
		}

	}

	public static class RemapRprtr extends PropertyReporter {
		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void toFormatter(Formatter formatter, Contract contract, Object value) {
			// Only reached when a remap table was loaded, since this reporter is not required.
			Map map = (Map) value;
			formatter.format("Loaded remap file for index '%s', size %d", label, map.size());
		}
	}

}
