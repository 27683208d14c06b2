/*
 * Sends one input to several formatter nodes through a multicaster and routes every formatter's
 * output into one shared list writer. The writer's output passes through a demultiplexer to
 * whatever processor is set downstream. Each formatter is registered with its own output suffix,
 * and commence configures all parts before starting the formatters, then the multicaster, then the
 * writer.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.io.PropertiesSubContractor;
import uk.ac.ox.well.t2d.async.parser.ListMulticaster;
import uk.ac.ox.well.t2d.async.parser.rig.ListWriterBlock;

/**
 * Multicaster -> Formatters ... -> Writer
 */
public class MplxrListWritingBlock extends Configurator implements Node {

  ListMulticaster lmcaster;

  ListWriterBlock lwb;

  Demultiplexer dx;

  /**
   * The writer's downstream is fixed to the demultiplexer here, so setProcessor only needs to
   * retarget the demultiplexer.
   */
  public MplxrListWritingBlock() {
    lmcaster = new ListMulticaster();
    lwb = new ListWriterBlock();
    dx = new Demultiplexer<>();
    lwb.setProcessor(dx);
  }

  /**
   * The formatter is registered with a sub-contractor that carries its suffix under the OUT_SUFFIX
   * property key, and its output is wired to the shared writer.
   */
  public void addFormatter(Node p, String suffix) {
    lmcaster.addProcessor(p, new PropertiesSubContractor<>("IOProperties.OUT_SUFFIX", suffix));
    p.setProcessor(lwb);
  }

  public void setProcessor(Processor processor) {
    dx.setProcessor(processor);
  }

  /**
   * Every part is configured before any is started. Formatters start before the multicaster that
   * feeds them, and the writer starts last.
   */
  public void commence() {
    for(Processor proc : lmcaster.getProcessors()) {
      configure(proc);
    }
    configure(lmcaster);
    configure(lwb);

    for(Processor proc : lmcaster.getProcessors()) {
      proc.commence();
    }
    lmcaster.commence();
    lwb.commence();
  }

  /**
   * Closing follows the same order as starting: formatters, then the multicaster, then the writer.
   */
  public void close() {
    for(Processor proc : lmcaster.getProcessors()) {
      proc.close();
    }
    lmcaster.close();
    lwb.close();
  }

  public void consume(Contract c, Bucket bin, boolean endOfInput) {
    lmcaster.consume(c, bin, endOfInput);
  }
}
