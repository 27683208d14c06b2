/*
 * Builds a map of annotation entries keyed by SNP name and stores it in the contract, taking the
 * entries from whichever source is available. The processors run in the order they are added.
 * TrnsfrmrLdr parses the full Illumina annotation and writes a concise file unless a concise file
 * already exists. ConciseLdr loads the concise file unless the contract already holds the list.
 * After that the list is read as required, keyed by name, and written under
 * illumina_annotation_map.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.gzip.GzipProperties;
import uk.ac.ox.well.t2d.async.io.IOProperties;
import uk.ac.ox.well.t2d.async.metadata.MdataLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.MetadataWriter;
import uk.ac.ox.well.t2d.async.metadata.RequiredPropertyValueNotFound;
import uk.ac.ox.well.t2d.async.parser.MapBuilder;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;

public class AnnotationMapLdrBlck extends SubSection {
	
	public AnnotationMapLdrBlck() {    
		addProcessor(new TrnsfrmrLdr());
		
        addProcessor(new ConciseLdr());

		MetadataReader rdr = new MetadataReader();
	  	// The list is marked required, so a contract that still lacks it at this step is treated
	  	// as an error by the reader.
	  	rdr.setPropertyKey("illumina_annotation_list");
	  	rdr.setIsRequired(true);
        addProcessor(rdr);
		
        addProcessor(new AnnttnMapBldr());

        MetadataWriter wrtr = new MetadataWriter();
	  	wrtr.setPropertyKey("illumina_annotation_map");
	  	wrtr.setDepth(1);
        addProcessor(wrtr);

	}


	public static class TrnsfrmrLdr extends SubSection {
		public TrnsfrmrLdr() {
			// Skipped when a concise annotation file already exists at the configured path.
			setBypass(new ConciseAnnotationBypass());
			addProcessor(new AnnotationTransformerBlock().setDepth(2));
		}
	}


	public static class ConciseLdr extends SubSection {		
		public ConciseLdr() {
			// Skipped when the contract already holds the annotation list.
			setBypass(new AnnotationListBypass());
			MdataLdrBlock ldr = new MdataLdrBlock();
			ldr.setParser(new AnnotationLoader.SimpleLoader());
			ldr.setInputPropertyKey("concise_annotation_path");
			ldr.setOutputPropertyKey("illumina_annotation_list");
		    ldr.getMetadataReader().setIsRequired(true);
			ldr.setDepth(1);
		    addProcessor(ldr);
		}
	}


	public static class AnnotationListBypass extends Bypass {
		
		@Override
		protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
			// Returning false here means the concise file is loaded.
			if (!c.containsKey("illumina_annotation_list")) {
				logger.info("Loading SNP information from Concise Annotation File.");
				return false;
			}
			
			return true;
		}
	}
	

	public static class ConciseAnnotationBypass extends Bypass {
		
		@Override
		protected boolean bypassRequired(Contract c, Bucket bin, boolean endOfInput) {
			//If Concise Annotation does not exist, return value of false
			String path = (String) c.get("concise_annotation_path");
			// A missing path property is an error, not a reason to skip, because both the
			// existence check and the transformer's output location depend on it.
			if (null == path) {
				throw new RequiredPropertyValueNotFound("concise_annotation_path");
			}
			
			// A plain or a gzipped file at the path both count as present.
			boolean b = IOProperties.pathExists(c, path) ||
					    GzipProperties.gzipPathExists(c, path);
			
			if (!b) {
				logger.info("No Concise Annotation File Found. Loading SNP information from Illumina Annotation file and generating Concise Version.");
			}
			return b;
		}
	}
	
	
	public static class AnnttnMapBldr extends MapBuilder {
		@Override
		public Object getKey(Object o) {
			// Every object in the list must be an AnnotationEntry, or the cast fails.
			AnnotationEntry ae = (AnnotationEntry) o;
			return ae.getName();
		}
		
	}
}
