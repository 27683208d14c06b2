/*
 * Scales both raw X and Y values by 1000, so 0.5 becomes 500.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

public class IlluminaClusterPlot extends ClusterPlot {

	@Override
	public float scaleX(float x) {
		return x * 1000;
	}

	@Override
	public float scaleY(float y) {
		return y * 1000;
	}
}
