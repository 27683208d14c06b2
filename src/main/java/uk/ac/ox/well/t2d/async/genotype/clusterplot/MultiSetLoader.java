/*
 * Turns a directory named in the contract into a map from each file under it to the Set of that
 * file's entries, and writes that map back to the contract. The reader fetches the directory path;
 * the scanner lists every file below it, and each file then runs in its own parallel sub-contract,
 * where the finder locates it and the ColumnParser loads its entries into a Set.
 * CollectionAggregator gathers the Sets, keyed by each sub-contract's IN_PATH, and the writer
 * stores the result. If the reader finds no directory, the bypass sends control to the section's
 * tail, so none of the scanning or parsing runs.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Aggregator;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.parser.ColumnParser;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;

/**
 * Contract Hierarchy:
 * 		Directory (IN_PATH),
 * 			Subs* (Sets) (Directory)
 *
 *
 */
public class MultiSetLoader extends SubSection {
	/**
	 * Fetches the directory path; it is optional, so a contract without it goes to the bypass
	 * instead of failing here.
	 */
	protected MetadataReader reader = new MetadataReader();

	protected PathScanner scanner;

	protected MetadataWriter writer;

	public MultiSetLoader() {
		reader.setIsRequired(false);

		scanner = new PathScanner();
		// In the standard java.nio glob syntax, "**" crosses directory boundaries, so files in
		// nested folders are picked up as well as top-level ones.
		scanner.addPattern("glob:**");

		writer = new MetadataWriter();
		// Depth 1 matches the finder's depth, so the writer and the finder act at the same level
		// of the contract hierarchy.
		writer.setDepth(1);
	}

	/**
	 * Must be called before commence, or the reader has no key and the bypass always fires.
	 */
	public MultiSetLoader setDirectoryInPropertyKey(String dirPropKey) {
		reader.setPropertyKey(dirPropKey);
		return this;
	}

	public MultiSetLoader setOutPropertyKey(String propKey) {
		writer.setPropertyKey(propKey);
		return this;
	}

	public PathScanner getScanner() {
		return scanner;
	}

	public MetadataReader getReader() {
		return reader;
	}

	public MetadataWriter getWriter() {
		return writer;
	}

	@Override
	public void commence() {

		Bypass.NullBypass bypass = new Bypass.NullBypass();
		addProcessor(reader);
		addProcessor(bypass);

		// Each file found in the directory becomes its own sub-contract
		addProcessor(scanner);
		addProcessor(new CollectionSerializer<>());

		addProcessor(new ParallelMultiplexer());

		FileLdrBlock.Character finder = new FileLdrBlock.Character();
		finder.getPathFinder().setDepth(1);

		addProcessor(finder);

		// Payload of each sub-contract is a Set of the file's entries
		ColumnParser parser = new ColumnParser();
		// Reuse is turned off so each file's entries go into their own Set and are not shared
		// between entries of the aggregated map.
		parser.setPayloadManager(new CollectionFactory.SetFactory().setReuse(false));

		addProcessor(parser);

		addProcessor(new CollectionAggregator());

		// Writes Map<Path, Set<String>>
		addProcessor(writer);

		// Set once all processors are added, so the bypass can target the end of this section and
		// skip everything between.
		bypass.setBypassProcessor(tail);
		super.commence();
	}

	/**
	 * Runs in the enclosing loader's context so that finishPayload can log through its logger.
	 */
	public class CollectionAggregator extends Aggregator<Map<Path, Collection>> {

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Map<Path, Collection> newContext(Contract c) {
			return new HashMap<>();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void aggregate(Map<Path, Collection> context, Contract subContract, Object payload) {
			if ( !(payload instanceof Collection)) {
				Formatter formatter = new Formatter();
				formatter.format("Expecting to find a Collection submitted to the ListAggregator, found: %s", payload.getClass());
				subContract.fail(new Exception(formatter.toString()));
			}

			// The key is the sub-contract's IN_PATH; two sub-contracts with the same path keep
			// only the later Set, since HashMap.put replaces the earlier value.
			Object inPath = subContract.get("IOProperties.IN_PATH");
			if ( null == inPath ) {
				subContract.fail(new Exception("Expecting to find an IN_PATH in the Contract, found null."));
			}
			else if ( !(inPath instanceof Path) ) {
				Formatter formatter = new Formatter();
				formatter.format("Expecting to find Path in the IN_PATH, found: %s", inPath.getClass());
				subContract.fail(new Exception(formatter.toString()));
			}

			Path path = (Path) inPath;
			Collection list = (Collection) payload;

			context.put(path, list);
		}

		/**
		 * {@inheritDoc}
		 */
		@SuppressWarnings("unchecked")
		@Override
		public void finishPayload(Contract superContract, Map<Path, Collection> map) {
			// Only logs the size of each file's Set; the map is left unchanged.
			for ( Map.Entry<Path, Collection> e : map.entrySet() ) {
				MultiSetLoader.this.logger.info("Loaded subset from " + e.getKey().getFileName() + ", number of members: " + e.getValue().size());
			}
			MultiSetLoader.this.logger.info("Setting Loaded Subsets in Contract: " + superContract);
		}

	}

	/**
	 * Reports that there is no data on the directory property.
	 *
	 *
	 */
	public static class DirPropertyBypass extends Bypass.NullBypass {

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void logBypass(Contract contract, Bucket bucket, boolean endOfInput) {
			logger.info("No Subset Directory Property Set.");
		}
	}

	/**
	 * Wraps a fresh loader for tests; configure it through getBlock before calling execute.
	 */
	public static class Rig extends ExecutionRig {
		MultiSetLoader block = new MultiSetLoader();

		@Override
		public PrimaryContract execute() throws Exception {
			return this.execute(block);
		}

		public MultiSetLoader getBlock() {
			return block;
		}
	}
}
