/*
 * Maps raw values linearly into plot space: x=0 gives 1000, y=8 gives 0.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

public class AffyClusterPlot extends ClusterPlot {
    @Override
    public float scaleX(float x) {
        return (x + 5) * 200;
    }
    @Override
    public float scaleY(float y) {
        return (y - 8) * 333;
    }
    
}
