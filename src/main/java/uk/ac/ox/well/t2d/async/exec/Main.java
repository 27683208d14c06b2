/*
 * Chooses and runs one processing block for the whole program, based on a task id held in the
 * loaded properties. main passes up to two command-line paths to initialize and then calls
 * execute, which builds the block through bootstrapBlock on first use and hands it to the
 * inherited execute(block). The block is cached in blck, so a second execute call reuses it rather
 * than reading the task id again.
 */
package uk.ac.ox.well.t2d.async.exec;

import uk.ac.ox.well.t2d.async.contracts.PrimaryContract;
import uk.ac.ox.well.t2d.async.genotype.affymetrix.tools.AffymetrixExtractorBlock;
import uk.ac.ox.well.t2d.async.genotype.clusterplot.ClusterPlotterBlock;
import uk.ac.ox.well.t2d.async.genotype.illumina.FinalReportTransformerBlock;
import uk.ac.ox.well.t2d.async.taqman.rig.SeriesBlock;
import uk.ac.ox.well.t2d.async.testing.ExecutionRig;
import uk.ac.ox.well.t2d.async.transpose.TranspositionBlock;

/**
 * One exec to rule them all.  
 *
 */
public class Main extends ExecutionRig
{
    /**
     * Property key whose value selects the block in bootstrapBlock.
     */
    public static final String TASK_ID_KEY = "task_id";

    public static void main(String[] args) throws Exception
    {
        Main rig = new Main();
        String propertiesPath = null;
        String defaultPropertiesPath = null;
        // Arguments are optional and positional: with none, both paths stay null; with one, only
        // the properties path is set; any past the second are ignored.
        if(args.length > 0)
        {
            propertiesPath = args[0];
        }
        if(args.length > 1)
        {
            defaultPropertiesPath = args[1];
        }
        // initialize must come before execute, since bootstrapBlock reads the task id through get.
        rig.initialize(propertiesPath, defaultPropertiesPath);
        rig.execute();
    }

    @Override
    public PrimaryContract execute() throws Exception
    {
        if(null == blck)
        {
            blck = bootstrapBlock();
        }
        return execute(blck);
    }
    
    public SeriesBlock bootstrapBlock()
    {
        String task_id = (String) get(TASK_ID_KEY);
        // A missing or empty task id stops the run here instead of falling through to the default
        // block.
        if(null == task_id || task_id.isEmpty())
        {
            throw new RuntimeException("No TaskId property found in the Properties file.");
        }
        
        // Matching ignores case, so "clusterplot" or "CLUSTERPLOT" both select the cluster
        // plotter.
        if("ClusterPlot".equalsIgnoreCase(task_id))
        {
            LOGGER.info("Loading logic for Cluster Plotting");
            return new ClusterPlotterBlock();
        }
        else if("IlluminaFinalReportTransform".equalsIgnoreCase(task_id))
        {
            LOGGER.info("Loading logic for Illumina Final Report Transformation");
            return new FinalReportTransformerBlock();
        }
        else if("AffyChpExtract".equalsIgnoreCase(task_id))
        {
            LOGGER.info("Loading logic Affymetrix chp file data extract");
            return new AffymetrixExtractorBlock();
        }
        else if("LegacyClusterPlot".equalsIgnoreCase(task_id))
        {
            LOGGER.info("Loading logic for Cluster Plotting (legacy naming scheme)");
            return new ClusterPlotterBlock(true);
        }
        else if("Transpose".equalsIgnoreCase(task_id))
        {
            LOGGER.info("Loading logic for transposition");
            return new TranspositionBlock();
        }
        else
        {
            // Any unrecognised task id, such as "Foo", gets the same legacy-named cluster plotter
            // as "LegacyClusterPlot".
            LOGGER.info("Loading logic for Cluster Plotting (legacy naming scheme)");
            return new ClusterPlotterBlock(true);
        }
    }
}
