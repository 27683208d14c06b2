package uk.ac.ox.well.t2d.async.genotype.clusterplot;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixHandler;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;

/**
 * Table Cell Handler for Genotype Data parsed from Text Files.
 * Uses instances of {@link GenotypeMatrixHandler} as a delegate
 * to assist with the handling logic
 *
 * @param <PO>
 */
public abstract class GenotypeTableHandler<PO> extends TableCellHandlerBase<PO> {
	public static final Logger LOGGER = LoggerFactory.getLogger(GenotypeTableHandler.class);
	
	public static final String ROW_OFFSET_KEY = "GenotypeTableHandler.RowOffset";
	public static final String COLUMN_OFFSET_KEY = "GenotypeTableHandler.ColumnOffset";	
	
	protected int rowOffset;
	/**
	 * Offsets count rows and columns skipped before genotype data begins. Both are zero unless the
	 * contract sets them.
	 */
	protected int columnOffset = 0;
	
	protected int subfieldCount;
	
	protected GenotypeMatrixHandler cellHandler;
	
	/**
	 * Constructor: Sets rowOffset to 0 and
	 * sets the default number of {@link #subfieldCount}
	 * to 2
	 */
	public GenotypeTableHandler() {
		rowOffset = 0;
		subfieldCount = 2;
	}
	
	/**
	 * Sets the number of subfields that represent
	 * genotype data
	 * 
	 * @param sfc
	 * @return
	 */
	public GenotypeTableHandler setSubfieldCount(int sfc) {
		subfieldCount = sfc;
		return this;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase#clear()
	 */
	@Override
	public void clear() {
		super.clear();
		
		columnOffset = 0;
		rowOffset = 0;
		
		// clear restores all defaults, so a custom subfield count must be set again after clear.
		subfieldCount = 2;
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandler#startTable(uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean startTable(Bucket<PO> bo)
		throws Exception {
		
		// Offsets are reloaded from the contract at the start of each table, before any cell is
		// handled.
		initialize();
		
		return super.startTable(bo);
	}
	
	/* (non-Javadoc)
	 * @see uk.ac.ox.well.t2d.async.parser.TableCellHandlerBase#cell(uk.ac.ox.well.t2d.async.parser.TableCellMetadata, uk.ac.ox.well.t2d.async.parser.CharArraySequence, uk.ac.ox.well.t2d.async.Bucket)
	 */
	@Override
	public boolean cell(TableCellMetadata meta, CharArraySequence cellData, Bucket<PO> bo)
		throws Exception {
		
		// Line and column numbers are 1-based, so they are converted to 0-based before the offsets
		// are subtracted.
		int majIdx = (int) meta.getLineNumber() - 1;
		int colIdx = (int) meta.getColumnNumber() - 1;
		
		majIdx -= rowOffset;
		colIdx -= columnOffset;
		
		// Cells that fall inside the skipped rows or columns are ignored and return false.
		if (0 <= majIdx && 0 <= colIdx) {
			// subfieldCount must be positive. For example, with 2 subfields and column offset 1,
			// column 7 gives colIdx 5, minor index 2, subfield 1.
			int minIdx = colIdx / subfieldCount;
			int subfieldPosition = colIdx % subfieldCount;
			
			return cellHandler.cell(majIdx, minIdx, subfieldPosition, cellData, bo);
		}
		
		return false;
	}
	
	/**
	 * Loads Column and Row Offsets from the
	 * parent {@link Contract}. Then logs the
	 * offsets if any are set
	 */
	public void initialize() {
		Contract c = getContract();
		
		Object colOff = c.get(COLUMN_OFFSET_KEY);
		if (null != colOff) {
			// A value that is not an integer throws NumberFormatException. An absent key keeps the
			// current offset.
			columnOffset = Integer.parseInt(colOff.toString());
		}
		
		Object rowOff = c.get(ROW_OFFSET_KEY);
		if (null != rowOff) {
			rowOffset = Integer.parseInt(rowOff.toString());
		}
	
		// Log offsets
		if (0 != rowOffset || 0 != columnOffset) {
			String msg = String.format("Parsing Genotype Table with row offset %d & column offset %d", rowOffset, columnOffset);
			LOGGER.info(msg);
		}		
	}
	

}
