package org.zeroturnaround.util.xml.search.predicate;

import org.w3c.dom.Node;

/**
 * Elements of one name whose text starts with a prefix, e.g. jvm-options holding "-javaagent:...".
 */
public class DomNameAndTextContentPrefixPredicate extends DomNamePredicate {

  private final String prefix;

  public DomNameAndTextContentPrefixPredicate(String name, String prefix) {
    super(name);
    this.prefix = prefix;
  }

  @Override
  public boolean matches(Node node) {
    return super.matches(node) && node.getTextContent().trim().startsWith(prefix);
  }

}
