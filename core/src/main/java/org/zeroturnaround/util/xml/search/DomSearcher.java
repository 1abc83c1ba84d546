/*
 * Walks a DOM subtree depth-first and collects the nodes a DomPredicate accepts into one list
 * shared by every level of the recursion.
 */
package org.zeroturnaround.util.xml.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.zeroturnaround.util.xml.search.predicate.DomPredicate;

public class DomSearcher {

  /**
   * The node itself and every node below it that the predicate matches, in document order.
   */
  public static List<Node> findRecursively(Node node, DomPredicate predicate) {
    List<Node> found = new ArrayList<Node>();
    collect(node, predicate, found);
    return found;
  }

  private static void collect(Node node, DomPredicate predicate, List<Node> found) {
    // Each node is tested before its children, which gives document order, and the walk still
    // descends into a match, so nested matches are returned too.
    if (predicate.matches(node)) {
      found.add(node);
    }
    // Attributes are not child nodes in DOM, so attribute nodes are never tested.
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      collect(children.item(i), predicate, found);
    }
  }

}
