/*
 * Builds a pipeline that loads a report file, parses it with FinalReportLoader and splits the
 * six-slot payload into six branches, each writing a file named stem plus a suffix.
 * setupSubContract copies the FinalReport keys onto the generic IOProperties keys that the reader
 * and the output path builder use. FinalReportBypass skips the whole transformation when a key is
 * missing, when the input is absent or a directory, or when any output file already exists.
 */
package uk.ac.ox.well.t2d.async.genotype.illumina;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashSet;
import java.util.Set;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.contracts.Demultiplexer;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.ArrayBranchBlck;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.SubSection;
import uk.ac.ox.well.t2d.async.metadata.FileLdrBlock;
import uk.ac.ox.well.t2d.async.metadata.FileWrtrBlock;
import uk.ac.ox.well.t2d.async.metadata.MetadataReader;
import uk.ac.ox.well.t2d.async.metadata.PropertyInjector;
import uk.ac.ox.well.t2d.async.parser.rig.Bypass;
import uk.ac.ox.well.t2d.async.parser.rig.OutputPathBuilder;

public class FinalReportTransformerBlock extends SubSection {
  
  public static final String FINAL_REPORT_IN_PATH_KEY = "FinalReport.IN_PATH";
  public static final String FINAL_REPORT_OUT_STEM_KEY = "FinalReport.OUT_STEM";
  
  public static class FinalReportBypass extends Bypass {

    @Override
    protected boolean bypassRequired(Contract c, Bucket bin,
        boolean endOfInput) {
      
      // Checks run in order: both keys present, input exists, input not a directory, no existing
      // outputs; the first one that fails returns true.
      if (!c.containsKey(FINAL_REPORT_IN_PATH_KEY)) {
        logger.info(FINAL_REPORT_IN_PATH_KEY + " property not found. Bypassing FinalReport transformation.");
        return true;
      } else if (!c.containsKey(FINAL_REPORT_OUT_STEM_KEY)) {
        logger.info(FINAL_REPORT_OUT_STEM_KEY + " property not found. Bypassing FinalReport transformation.");
        return true;
      } else {
        String inPath = (String) c.get(FINAL_REPORT_IN_PATH_KEY);
        String outStem = (String) c.get(FINAL_REPORT_OUT_STEM_KEY);
        
        Path ip = Paths.get(inPath);
        if (!Files.exists(ip)) {
          logger.warn("Property " + FINAL_REPORT_OUT_STEM_KEY + " was specified, but could not locate specified " + "FinalReport" + " file: " + inPath
              + ". Bypassing FinalReport transformation.");
          return true;
        } else if (Files.isDirectory(ip)) {
          logger.warn("Property " + FINAL_REPORT_OUT_STEM_KEY + " was specified, but unexpectedly specified a direcory not a regular file."
              + " Bypassing FinalReport transformation.");
          return true;
        }
        
        // A single existing output is enough to bypass, so no earlier output is overwritten.
        Set<Path> ops = getOutputPaths(outStem);
        Set<Path> found = new LinkedHashSet<Path>();
        for (Path op : ops) {
          if (Files.exists(op)) {
            found.add(op);
          }
        }
        
        if (!found.isEmpty()) {
          logger.info("Found existing FinalReport output file(s) " + found + ". Bypassing FinalReport transformation.");
          return true;
        }        
      }
      
      return false;
    }
  }
    
  public FinalReportTransformerBlock() {
    setBypass(new FinalReportBypass());
  }
  
  @Override
  public void setupSubContract(Contract c) {
    // Copies the block-specific keys onto the generic keys read by MetadataReader and
    // OutputPathBuilder.
    convertRequiredProperty(c, FINAL_REPORT_IN_PATH_KEY, "IOProperties.IN_PATH");
    convertRequiredProperty(c, FINAL_REPORT_OUT_STEM_KEY, "IOProperties.OUT_STEM");
  }
  
  @Override
  public void commence() {
    addProcessor(new MetadataReader().setIsRequired(true).setPropertyKey("IOProperties.IN_PATH"));
    addProcessor(new FileLdrBlock.Character());
    addProcessor(new FinalReportLoader());
    
    // Branches are added in payload slot order: 0 indiv, 1 marker, 2 allele, 3 xy, 4 raw_xy, 5
    // logr. With sampleMajor true, slot 0 holds sample ids and slot 1 holds SNP names.
    ArrayBranchBlck abb = new ArrayBranchBlck(new StringBuilderArrayBranch());
    
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("indiv.gz"));
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("marker.gz"));
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("allele.gz"));
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("xy.gz"));
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("raw_xy.gz"));
    abb.addBranch(new PropertyInjector().setKey("IOProperties.OUT_SUFFIX").setValue("logr.gz"));
    
    addProcessor(abb);
    
    addProcessor(new OutputPathBuilder());
    addProcessor(new FileWrtrBlock.CharWrtr());

    addProcessor(new Demultiplexer<>());
    
    super.commence();
  }
  
  /**
   * Produces the same six suffixes as commence, in the same order, so the bypass checks exactly
   * the files the pipeline would write.
   */
  public static Set<Path> getOutputPaths(String stem) {
    Set<Path> paths = new LinkedHashSet<Path>();
    paths.add(Paths.get(stem + "." + "indiv" + ".gz"));
    paths.add(Paths.get(stem + "." + "marker" + ".gz"));
    paths.add(Paths.get(stem + "." + "allele" + ".gz"));
    paths.add(Paths.get(stem + "." + "xy" + ".gz"));
    paths.add(Paths.get(stem + "." + "raw_xy" + ".gz"));
    paths.add(Paths.get(stem + "." + "logr" + ".gz"));
    return paths;
  }
}
