/*
 * Reads the full Illumina annotation file into a list of AnnotationEntry objects and writes them
 * to the concise annotation path, preceded by a header row. The processors are added in commence
 * in a fixed order: the loader, then HeaderWriter, then the list writer, so the header reaches the
 * writer before the entries. setupSubContract maps concise_annotation_path onto the writer's
 * output path key.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uk.ac.ox.well.t2d.async.BasicProcessor;
import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;
import uk.ac.ox.well.t2d.async.processors.BucketBase;

public class AnnotationTransformerBlock extends SubSection {
	protected List<AnnotationEntry> headerList;
	protected AnnotationTransformerBlock.LdrBlk ldrBlck = new AnnotationTransformerBlock.LdrBlk();
	protected ListWriterBlock wrtrBlck = new ListWriterBlock();
	
	
	public AnnotationTransformerBlock() {
		headerList = new ArrayList<AnnotationEntry>();
		headerList.add(new AnnotationEntry.Header());	
		// The header list is built once and made unmodifiable because the same list is handed to
		// the writer for every contract.
		headerList = Collections.unmodifiableList(headerList);
	}

	/**
	 * Only the loader's depth is set; returning this allows the chained call used when the block
	 * is created.
	 */
	public AnnotationTransformerBlock setDepth(int depth) {		
		ldrBlck.setDepth(depth);
		return this;
	}
	
	
	@Override
	public void setupSubContract(Contract c) {
		convertRequiredProperty(c, "concise_annotation_path", "IOProperties.OUT_PATH");
	}


	@Override
	public void commence() {
		// The chain is assembled here, before super.commence runs.
		addProcessor(ldrBlck);
		addProcessor(new HeaderWriter());
		addProcessor(wrtrBlck);	
	    super.commence();
	}

	
	public static class LdrBlk extends MdataLdrBlock {
		public LdrBlk() {
			setParser(new AnnotationLoader());
			setInputPropertyKey("illumina_annotation_path");
			setOutputPropertyKey("illumina_annotation_list");
			getMetadataReader().setIsRequired(true);
		}
	}
	
	
	public class HeaderWriter extends BasicProcessor {
		@Override
		public void consume(Contract c, 
				Bucket bin, 
				boolean endOfInput) {
			
			List idx = (List) (c.get("illumina_annotation_list"));
			if (null == idx) {
				throw new RequiredPropertyValueNotFound("illumina_annotation_list");
			}
			// The header is sent with endOfInput false so the writer does not finish before the
			// entries arrive; the entries then carry the real endOfInput flag.
			getProcessor().consume(c, new BucketBase<List>(headerList), false);
			getProcessor().consume(c, new BucketBase<List>(idx), endOfInput);
		}
	}
}
