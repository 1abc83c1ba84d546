/*
 * Loads domain.xml into a DOM once at construction and works on that document. findFirst returns
 * the trimmed text of the first jvm-options the matcher accepts, in document order across
 * java-config elements. apply removes each option the changes drop from every java-config, inserts
 * the additions after the last kept option, and writes the whole document back, even when nothing
 * changed.
 */
package org.zeroturnaround.common.args.store;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.util.xml.search.DomSearcher;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;

/**
 * The JVM options of a GlassFish domain: one jvm-options element per argument in every java-config
 * of its domain.xml. Changes go to every java-config.
 */
public class GlassFishXmlArgStore implements IPersistentArgStore {

  private static final String JVM_OPTIONS = "jvm-options";

  private final File domainXml;
  private final Document document;

  public GlassFishXmlArgStore(File domainXml) throws CoreException {
    this.domainXml = domainXml;
    this.document = XmlUtil.loadXmlFile(domainXml);
  }

  public Maybe<String> findFirst(ArgMatcher matcher) {
    for (Node javaConfig : javaConfigs()) {
      for (Node option : options(javaConfig)) {
        if (matcher.matches(option.getTextContent().trim())) {
          return Maybe.some(option.getTextContent().trim());
        }
      }
    }
    return Maybe.none();
  }

  public void apply(ArgChanges changes) throws CoreException {
    List<Node> javaConfigs = javaConfigs();
    // Fails before any edit or write when there is nowhere to put the arguments.
    if (javaConfigs.isEmpty()) {
      throw RebelPlugin.createCoreException(domainXml + " has no java-config");
    }
    for (Node javaConfig : javaConfigs) {
      // The last option kept; additions follow it, or go to the end of the java-config when none
      // is kept.
      Node last = null;
      // options returns a new list, so removing nodes inside this loop skips no sibling.
      for (Node option : options(javaConfig)) {
        if (changes.drops(option.getTextContent().trim())) {
          removeWithIndent(option);
        } else {
          last = option;
        }
      }
      for (Arg arg : changes.getAdditions()) {
        Node option = document.createElement(JVM_OPTIONS);
        option.appendChild(document.createTextNode(arg.getValue()));
        // Each added node becomes the anchor for the next, so additions keep their order.
        last = insertAfter(javaConfig, last, option);
      }
    }
    XmlUtil.writeXmlFile(document, domainXml);
  }

  private List<Node> javaConfigs() {
    return DomSearcher.findRecursively(document, new DomNamePredicate("java-config"));
  }

  /**
   * The jvm-options right under the java-config (not those of its profiler).
   */
  private static List<Node> options(Node javaConfig) {
    List<Node> options = new ArrayList<Node>();
    for (Node child = javaConfig.getFirstChild(); child != null; child = child.getNextSibling()) {
      if (JVM_OPTIONS.equals(child.getNodeName())) {
        options.add(child);
      }
    }
    return options;
  }

  private static void removeWithIndent(Node node) {
    Node before = node.getPreviousSibling();
    // The blank text before the element is its line break and indent; removing it too leaves no
    // empty line behind.
    if (before != null && before.getNodeType() == Node.TEXT_NODE && before.getTextContent().isBlank()) {
      node.getParentNode().removeChild(before);
    }
    node.getParentNode().removeChild(node);
  }

  /**
   * Puts the node after the given sibling (at the end when null), indented like that sibling.
   */
  private static Node insertAfter(Node parent, Node sibling, Node node) {
    Node next = sibling == null ? null : sibling.getNextSibling();
    Node indent = sibling == null ? null : sibling.getPreviousSibling();
    // A copy of the anchor's preceding blank text goes in first, so the new element lands on its
    // own line with the same indent. With a null anchor no indent is copied.
    if (indent != null && indent.getNodeType() == Node.TEXT_NODE && indent.getTextContent().isBlank()) {
      parent.insertBefore(indent.cloneNode(false), next);
    }
    parent.insertBefore(node, next);
    return node;
  }

}
