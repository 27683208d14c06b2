/*
 * Chains a path scanner, a serializer for path collections and a serial multiplexer as a
 * three-stage series. The scanner is exposed so callers can set it up before the block commences.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import java.nio.file.Path;

import uk.ac.ox.well.t2d.async.contracts.SerialMultiplexer;
import uk.ac.ox.well.t2d.async.io.PathScanner;
import uk.ac.ox.well.t2d.async.processors.CollectionSerializer;

public class PathScanSerialMplxrBlock extends SeriesBlock {

  PathScanner pathScanner = new PathScanner();

  CollectionSerializer<Path> cs = new CollectionSerializer<>();

  SerialMultiplexer smx = new SerialMultiplexer<>();

  public PathScanSerialMplxrBlock() {
    super.addProcessor(pathScanner);
    super.addProcessor(cs);
    super.addProcessor(smx);
  }

  public PathScanner getPathScanner() {
    return pathScanner;
  }

}
