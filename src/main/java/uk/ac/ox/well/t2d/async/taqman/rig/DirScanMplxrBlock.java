/*
 * Assembles a fixed five-stage series. The stages are a metadata reader keyed on the IN_DIRECTORY
 * property, a directory scanner, an empty-collection bypass carrying the message "No Directories
 * Found", a collection serializer and a parallel multiplexer. The getters expose the first three
 * stages so callers can adjust them before the block commences.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.io.DirectoryScanner;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;
import uk.ac.ox.well.t2d.async.projects.dare.EmptyCollectionBypass;

public class DirScanMplxrBlock extends SeriesBlock {

  private MetadataReader metaReadr;

  private DirectoryScanner dirScnnr;

  private EmptyCollectionBypass noDirsFoundBypass;

  /**
   * The order of the addProcessor calls is the processing order. SeriesBlock links each node to
   * the next one added when it commences, so reordering these lines rewires the pipeline.
   */
  public DirScanMplxrBlock() {
    metaReadr = new MetadataReader();
    metaReadr.setPropertyKey("IOProperties.IN_DIRECTORY");
    super.addProcessor(metaReadr);
    dirScnnr = new DirectoryScanner();
    super.addProcessor(dirScnnr);
    noDirsFoundBypass = new EmptyCollectionBypass().setMessage("No Directories Found");
    super.addProcessor(noDirsFoundBypass);
    super.addProcessor(new CollectionSerializer<>());
    super.addProcessor(new ParallelMultiplexer());
  }

  public MetadataReader getMetaReadr() {
    return metaReadr;
  }

  public DirectoryScanner getDirScnnr() {
    return dirScnnr;
  }

  public EmptyCollectionBypass getNoDirsFoundBypass() {
    return noDirsFoundBypass;
  }

}
