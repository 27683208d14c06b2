/*
 * Parses a comma-separated Illumina annotation file that is split into sections by marker lines,
 * and passes only the cells of the [Assay] section to the standard header-table handling that
 * builds AnnotationEntry objects. The handler carries the current section, and whether it is still
 * skipping the rest of a marker line, from one cell call to the next, so it depends on cells
 * arriving in file order. SimpleLoader skips section tracking and sends every cell to the plain
 * header handler.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.util.Collection;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.parser.CharArraySequence;
import uk.ac.ox.well.t2d.async.parser.CsvParsingLogic;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableCellMetadata;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.table.HeaderTableEntry;
import uk.ac.ox.well.t2d.async.table.HeaderTableHandler;
import uk.ac.ox.well.t2d.async.table.HeaderTableLoader;
import uk.ac.ox.well.t2d.async.table.MapHandler;

public class AnnotationLoader extends HeaderTableLoader {
	public static final String HEADING_SECTION = "[Heading]";
	public static final String ASSAY_SECTION = "[Assay]";
	public static final String CONTROLS_SECTION = "[Controls]";
	
	@Override
	protected HeaderTableEntry newEntry() {
		return new AnnotationEntry();
	}


	@Override
	protected TableParsingLogic newLogic() {
		CsvParsingLogic logic = new CsvParsingLogic();
		logic.setCellSeparator(',');
		return logic;
	}

	@Override
	protected TableCellHandler<Collection> newHandler() {
		return new AnnotationHandler(new HeaderTableEntryHandler());
	}

	
	public class AnnotationHandler extends HeaderTableHandler {
		/**
		 * section stays null until the first marker, so every row before it is dropped.
		 */
		String section = null;
		boolean isSectionLine = false;
		
		public AnnotationHandler(MapHandler mh) {
			super(mh);
		}
		
		@Override
		public boolean cell(TableCellMetadata meta,
				CharArraySequence cellData,
				Bucket bo) throws Exception {
			// The remaining cells of a marker line, such as trailing empty columns, are skipped up
			// to the end of that line so they are not treated as data.
			if (isSectionLine) {
				if (meta.isEndOfLine()) {
					isSectionLine = false;
				}
				
				return false;
			}
			
			// Only a first-column cell is tested as a marker, and it must match the marker text
			// exactly, brackets and case included.
			if (1 == meta.getColumnNumber()) {
				// A section marker in the first column switches the current section
				switch (cellData.toString()) {
				case HEADING_SECTION:
					section = HEADING_SECTION;
					// If the marker is the last cell on its line, there is nothing left to skip.
					isSectionLine = !meta.isEndOfLine();
					return false;
				case ASSAY_SECTION:
					section = ASSAY_SECTION;
					isSectionLine = !meta.isEndOfLine();
					return false;
				case CONTROLS_SECTION:
					section = CONTROLS_SECTION;
					isSectionLine = !meta.isEndOfLine();
					return false;
				}
				
				return handleCell(meta, cellData, bo);
			}

			return handleCell(meta, cellData, bo);
		}
		
		
		protected boolean handleCell(TableCellMetadata meta,
				CharArraySequence cellData,
				Bucket bo) throws Exception {
			// Rows before any marker and rows in the Heading or Controls sections are discarded;
			// only Assay cells reach the header-table handler.
			if (null == section) {
				return false;
			}
			
			switch (section) {
			case HEADING_SECTION:
				// for now we ignore these.
				return false;
			case ASSAY_SECTION:
				return super.cell(meta, cellData, bo);
			case CONTROLS_SECTION:
				// for now we ignore these.
				return false;
			default:
				return false;
			}
		}
	}


	/**
	 * Uses the same CSV logic and entry type but has no section tracking, so every cell goes
	 * straight to the header handler.
	 */
	public static class SimpleLoader extends AnnotationLoader {
		@Override
		protected TableCellHandler<Collection> newHandler() {
			return new HeaderTableHandler(new HeaderTableEntryHandler());
		}
	}
}
