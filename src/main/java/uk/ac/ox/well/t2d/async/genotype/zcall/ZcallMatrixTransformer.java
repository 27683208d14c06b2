package uk.ac.ox.well.t2d.async.genotype.zcall;

import java.nio.CharBuffer;
import java.util.HashSet;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;
import uk.ac.ox.well.t2d.async.processors.NullPayloadManager;

public class ZcallMatrixTransformer extends TableParser<CharBuffer> {

	public static final String SAMPLE_INCLUSION_SET = "ZcallMatrixTransformer.SAMPLE_INCLUSION_SET";

	/**
	 * Serves both as the StringBuilder's starting capacity, read when a CallHandler is built, and
	 * as the flush threshold; because the check runs only after a whole line, a chunk can exceed
	 * it by up to one line.
	 */
	protected int charMaxGuide = 500000;

	public ZcallMatrixTransformer() {
		super();
		super.setPayloadManager( new NullPayloadManager<>() );
	}

	public ZcallMatrixTransformer setCharMaxGuide(int maxGuide) {
		charMaxGuide = maxGuide;
		return this;
	}

	@Override
	protected TableParsingLogic newLogic() { return new WhiteSpaceParsingLogic(); }

	@Override
	protected TableCellHandler<CharBuffer> newHandler() { return new CallHandler(); }

	public class CallHandler extends TableCellHandlerBase<CharBuffer> {

		StringBuilder sb;
		Set<String> sampleInclusions;
		Set<Long> columnInclusions;

		public CallHandler() {
			sb = new StringBuilder(charMaxGuide);
		}

		@SuppressWarnings("unchecked")
		@Override
		public boolean startTable(Bucket<CharBuffer> bo) throws Exception {
			// The metadata must be a Set of sample names; the cast is unchecked, and a missing set
			// stops the table with RequiredPropertyValueNotFound.
			sampleInclusions = (Set<String>) getContractMetadata(SAMPLE_INCLUSION_SET);
			if(null == sampleInclusions) {
				throw new RequiredPropertyValueNotFound(SAMPLE_INCLUSION_SET);
			}

			// Rebuilt for each table, so only that table's header decides which columns survive.
			columnInclusions = new HashSet<>();

			return false;
		}

		@Override
		public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<CharBuffer> bo) throws Exception {
			if(1 == meta.getLineNumber()) {
				// the first three columns are always kept
				if(3 >= meta.getColumnNumber()) {
					columnInclusions.add(meta.getColumnNumber());
					if(1 != meta.getColumnNumber()) {
						sb.append("\t");
					}
					sb.append(cellData);
				}
				else {
					// keep only columns whose sample name (text before the first '.') is in the inclusion set
					String[] split = cellData.toString().split("\\.");
					if(sampleInclusions.contains(split[0])) {
						columnInclusions.add(meta.getColumnNumber());
						sb.append("\t");
						sb.append(cellData);
					}
				}
				if(meta.isEndOfLine()) {
					sb.append("\n");
				}
				return false;
			}

			// Data lines: columns are 1-based, and column 1 gets no leading tab.
			if(columnInclusions.contains(meta.getColumnNumber())) {
				if(1 != meta.getColumnNumber()) {
					sb.append("\t");
				}
				sb.append(cellData);
			}

			if(meta.isEndOfLine()) {
				sb.append("\n");
				// Flushing only at line ends keeps every chunk made of whole lines.
				if(sb.length() >= charMaxGuide) {
					bo.setPayload(toCharBuffer());
					return true;
				}
			}

			return false;
		}

		@Override
		public boolean endTable(Bucket<CharBuffer> bo) throws Exception {
			bo.setPayload(toCharBuffer());
			return false;
		}

		/**
		 * Copies the builder into a new String, then empties the builder so the next chunk starts
		 * fresh.
		 */
		public CharBuffer toCharBuffer() {
			CharBuffer cb = CharBuffer.wrap(sb.toString());
			sb.setLength(0);
			return cb;
		}
	}

}
