/*
 * Builds the transposition pipeline: the input path is read from metadata, then a Reiterator loop
 * reloads and transposes the file round by round, and the output is demultiplexed and written to
 * file.
 */
package uk.ac.ox.well.t2d.async.transpose;

import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;

public class TranspositionBlock extends SubSection {

	@Override
	public void commence() {
		addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("IOProperties.IN_PATH"));
		Reiterator reit = new Reiterator();
		addProcessor(reit);
		addProcessor(new FileLdrBlock.Character());
		addProcessor(new Transpositor());
		// The sensor goes after the Transpositor so it sees each finished round.
		addProcessor(reit.newSensor());
		addProcessor(new Demultiplexer<>());
		addProcessor(new FileWrtrBlock.CharWrtr());
		super.commence();
	}

}
