/*
 * Loads a whitespace-separated minor-allele genotype table into a list of rows and builds a lookup
 * index over it, passing both on through the shared contract. The loader reads the file path from
 * one contract key and stores the list under another. The indexer then reads that list and stores
 * the index, so it must run after the loader.
 */
package uk.ac.ox.well.t2d.async.ped.tools;

import java.util.List;
import java.util.Map;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.CollectionFactory;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.MapHandlerBase;

public class MinorAlleleGenotypeLdrBlck extends MdataLdrBlock {
	/**
	 * Contract keys: the table path going in, the row list coming out, and the index built from
	 * that list.
	 */
	public static final String MIN_AL_GT_PATH  = "MinorAlleleGenotype.Path";
	public static final String MIN_AL_GT_LIST  = "MinorAlleleGenotype.List";
	public static final String MIN_AL_GT_INDEX = "MinorAlleleGenotype.Index";

	public MinorAlleleGenotypeLdrBlck() {
		setInputPropertyKey( MIN_AL_GT_PATH );
		setOutputPropertyKey( MIN_AL_GT_LIST );

		setParser( new MinorAlleleGenotypeReader() );
	}


	public class MinorAlleleGenotypeReader extends TableParser<List> {
		public MinorAlleleGenotypeReader() {
			setPayloadManager( new CollectionFactory.ListFactory().setReuse( false ) );
		}

		@Override
		protected TableParsingLogic<List> newLogic() {
			return new WhiteSpaceParsingLogic();
		}

		@Override
		protected TableCellHandler<List> newHandler() {
			// Handler receives each record as a map keyed by column name, and those names must
			// match the ones MinorAlleleGenotype.set reads.
			return new HeaderTableHandler( new Handler() );
		}

		public class Handler extends MapHandlerBase<List> {

			@Override
			public boolean handleRecord(long recordNumber, Map<String, String> recordData, Bucket<List> bucketOut) throws Exception {
				// Each record becomes a new row appended to the output list.
				MinorAlleleGenotype mag = new MinorAlleleGenotype();

				mag.set( recordData );

				bucketOut.getPayload().add( mag );

				return false;
			}

		}

	}


	public static class MinorAlleleGenotypeIndexer extends BasicProcessor {

		@Override
		public void consume(Contract c, Bucket bin, boolean endOfInput) {
			GenotypeIndex map = (GenotypeIndex) c.get( MIN_AL_GT_INDEX );

			// The index is built only once per contract; a later call finds it and goes straight
			// on. Rows that share chromosome, position and individual id keep only the last one in
			// the index.
			if( null == map ) {
				map = new GenotypeIndex();

				List<MinorAlleleGenotype> magl = (List) c.get( MIN_AL_GT_LIST );

				if( null == magl ) {
					throw new RequiredPropertyValueNotFound( MIN_AL_GT_LIST );
				}

				for (MinorAlleleGenotype mag : magl) {
					map.put( mag.getChr(), mag.getPos(), mag.getIndId(), mag );
				}

				c.put( MIN_AL_GT_INDEX, map );
			}

			getProcessor().consume( c, bin, endOfInput );
		}

	}
}
