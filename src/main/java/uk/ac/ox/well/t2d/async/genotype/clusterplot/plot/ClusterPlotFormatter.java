/*
 * Renders a cluster plot as text by merging it into one of two Velocity templates loaded from the
 * classpath: one produces HTML and the other produces SVG. The constructor configures and
 * initialises the engine and then loads both templates once, so a missing or unparsable template
 * fails when the formatter is built, not on each call. Each call to format builds a fresh context,
 * so the templates are shared between calls but the context is not.
 */
package uk.ac.ox.well.t2d.async.genotype.clusterplot.plot;

import java.io.StringWriter;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterPlotFormatter {
	public static String HTML_PLOT_TEMPLATE = "uk/ac/ox/well/t2d/async/genotype/clusterplot/plot/ClusterPlotTemplateHtml.vm";
	public static String SVG_PLOT_TEMPLATE = "uk/ac/ox/well/t2d/async/genotype/clusterplot/plot/ClusterPlotTemplate.vm";
	protected Logger logger = LoggerFactory.getLogger(getClass().getName());
	protected VelocityEngine ve;
	protected Template svgTemplate;
	protected Template htmlTemplate;
	
	
	public ClusterPlotFormatter() {
		ve = new VelocityEngine();
        // Templates are resolved through the classpath loader, so the template locations are
        // resource names relative to the classpath root, not file-system paths.
        ve.setProperty("resource.loader", "classpath");
        ve.setProperty("classpath.resource.loader.description", "Velocity Classpath Resource Loader");
        ve.setProperty("classpath.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");
                                
        // init has to run after the properties are set and before getTemplate is called.
        ve.init();
        
        svgTemplate = loadTemplate(SVG_PLOT_TEMPLATE);
        htmlTemplate = loadTemplate(HTML_PLOT_TEMPLATE);
	}
	
	/**
	 * Every Velocity failure, including a missing resource or a parse error, is wrapped in an
	 * unchecked RuntimeException, so the constructor needs no throws clause.
	 */
	protected final Template loadTemplate(String location) {
		try {		    		
		     return ve.getTemplate(location);
		     
		} catch (ResourceNotFoundException rnfe) {		        
		    // couldn't find the template		
			throw new RuntimeException(rnfe);
		  } catch (ParseErrorException pee) {		        
		    // syntax error: problem parsing the template		
			  throw new RuntimeException(pee);
		} catch (MethodInvocationException mie) {		        
		    // something invoked in the template		
			  throw new RuntimeException(mie);
		} catch (Exception e) {		        
			  throw new RuntimeException(e);
		}
	}
	
	
	public String format(ClusterPlot cp, boolean plotHtml) {
		VelocityContext context = new VelocityContext();
	        
		// isAffy is only put for Affy plots; for every other plot it is absent from the context,
		// and the template has to treat that as false.
		if (cp instanceof AffyClusterPlot) {
			context.put("isAffy", true);
		}
		
		// The templates refer to the plot under the name clstr.
		context.put("clstr", cp);
		
		StringWriter sw = new StringWriter();
		if (plotHtml) {
			htmlTemplate.merge(context, sw);
		} else {
			svgTemplate.merge(context, sw);
		}
		
		return sw.toString();
	}
}
