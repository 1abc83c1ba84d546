/*
 * Accepts element nodes whose node name equals one fixed name.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

/**
 * Elements of one name.
 */
public class DomNamePredicate implements DomPredicate {

  private final String name;

  public DomNamePredicate(String name) {
    this.name = name;
  }

  public boolean matches(Node node) {
    // The comparison is case-sensitive and, for namespaced elements, includes any prefix.
    return node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName());
  }

}
