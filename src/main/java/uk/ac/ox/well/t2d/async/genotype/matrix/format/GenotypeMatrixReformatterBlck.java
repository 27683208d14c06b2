/*
 * Assembles the pipeline that reformats a genotype matrix file on top of
 * GenotypeMatrixMdataLdrBlck. It records the output path, loads the input path, and reads the file
 * as characters. It then parses the file on whitespace with GenotypeMatrixFormatter and writes the
 * resulting text chunks through a gzip writer with parallel compression. Finally it writes the
 * index that the formatter left in the contract.
 */
package uk.ac.ox.well.t2d.async.genotype.matrix.format;

import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.contracts.ParallelMultiplexer;
import uk.ac.ox.well.t2d.async.contracts.Resequencer;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixIndexWrtrBlck;
import uk.ac.ox.well.t2d.async.genotype.matrix.GenotypeMatrixMdataLdrBlck;
import uk.ac.ox.well.t2d.async.genotype.matrix.MatrixProperties;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.parser.TableCellHandler;
import uk.ac.ox.well.t2d.async.parser.TableParser;
import uk.ac.ox.well.t2d.async.parser.TableParsingLogic;
import uk.ac.ox.well.t2d.async.ped.WhiteSpaceParsingLogic;

public class GenotypeMatrixReformatterBlck extends GenotypeMatrixMdataLdrBlck {

  public GenotypeMatrixReformatterBlck() {
    this(false);
  }

  public GenotypeMatrixReformatterBlck(boolean legacy) {
    super(legacy);
    // Added first, so the output path is already in the contract when the writer runs.
    addProcessor(new MatrixProperties.OutputPathInitiator().setLabel("Resulting Matrix"));
    addProcessor(new MatrixProperties.InputPathInitiator().setLabel("Matrix Data"));
    addProcessor(new FileLdrBlock.Character());
    addProcessor(new Parser());
    addProcessor(new ParallelGzipCharWriterBlck());
    // Runs after the parser, once GenotypeMatrixFormatter has stored its index in the contract.
    addProcessor(new GenotypeMatrixIndexWrtrBlck());
  }

  public static class Parser extends TableParser {
    @Override
    protected TableParsingLogic newLogic() {
      return new WhiteSpaceParsingLogic();
    }
    @Override
    protected TableCellHandler newHandler() {
      return new GenotypeMatrixFormatter();
    }
  }

  /**
   * The order of the addProcessor calls sets the chain: character encoding, the gzip bypass, a
   * parallel fan-out to gzipEncdr, then Resequencer and Demultiplexer ahead of fileWrtr.
   */
  public static class ParallelGzipCharWriterBlck extends FileWrtrBlock.CharWrtr {
    @Override
    public void compose() {
      addProcessor(charEncdr);
      addProcessor(gzipBypass);
      addProcessor(new ParallelMultiplexer());
      addProcessor(gzipEncdr);
      addProcessor(new Resequencer());
      addProcessor(new Demultiplexer());
      addProcessor(fileWrtr);
      // fileWrtr is the bypass target, so bypassed chunks skip the multiplexing and compression
      // steps.
      gzipBypass.setBypassProcessor(fileWrtr);
    }
  }

}
