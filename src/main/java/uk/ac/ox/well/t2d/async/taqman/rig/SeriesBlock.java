/*
 * Runs nodes as a linear chain in the order they were added. Input goes to the first node and
 * output leaves from the last, and commence configures every node and links each one to its
 * successor.
 */
package uk.ac.ox.well.t2d.async.taqman.rig;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.Iterator;

import uk.ac.ox.well.t2d.async.Bucket;
import uk.ac.ox.well.t2d.async.Contract;
import uk.ac.ox.well.t2d.async.Node;
import uk.ac.ox.well.t2d.async.Processor;

public class SeriesBlock extends Configurator implements Node {

  protected Deque<Node> processors = new ArrayDeque<Node>();

  public void addProcessor(Node node) {
    processors.add(node);
  }

  public void commence() {
    commenceAll(processors);
  }

  /**
   * All nodes are configured first, then walked once. Each node is given its successor as its
   * processor just before that successor starts, so earlier nodes are already running while later
   * links are made. An empty collection does nothing.
   */
  protected void commenceAll(Collection<Node> ps) {
    for(Node proc : ps) {
      configure(proc);
    }
    Node previousNode = null;
    Iterator<Node> it = ps.iterator();
    while(it.hasNext()) {
      Node proc = it.next();
      if(null != previousNode) {
        previousNode.setProcessor(proc);
      }
      previousNode = proc;
      proc.commence();
    }
  }

  public void close() {
    for(Node proc : processors) {
      proc.close();
    }
  }

  /**
   * Deque.getFirst throws NoSuchElementException when no node was added, and setProcessor behaves
   * the same through getLast.
   */
  public void consume(Contract c, Bucket bin, boolean endOfInput) {
    processors.getFirst().consume(c, bin, endOfInput);
  }

  public void setProcessor(Processor processor) {
    processors.getLast().setProcessor(processor);
  }

}
