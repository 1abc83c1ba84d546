/*
 * A test on one DOM node that decides whether a search returns it.
 */
package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

public interface DomPredicate {

  boolean matches(Node node);

}
