/*
 * Loads server.xml, keeps every jvmEntries element, and fails when there is none. findFirst reads
 * only the first element's genericJvmArguments. apply rewrites the attribute of each element
 * through a StringArgStore preview and writes the document back, even when nothing changed.
 */
package org.zeroturnaround.common.args.store;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.util.xml.search.DomSearcher;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;

/**
 * The generic JVM arguments of a WebSphere server: attribute genericJvmArguments of the jvmEntries
 * elements in its server.xml, one line of arguments.
 */
public class WebSphereXmlArgStore implements IPersistentArgStore {

  private static final String ATTRIBUTE = "genericJvmArguments";

  private final File serverXml;
  private final Document document;
  private final List<Node> jvmEntries;

  public WebSphereXmlArgStore(File serverXml) throws CoreException {
    this.serverXml = serverXml;
    this.document = XmlUtil.loadXmlFile(serverXml);
    this.jvmEntries = DomSearcher.findRecursively(document, new DomNamePredicate("jvmEntries"));
    if (jvmEntries.isEmpty()) {
      throw RebelPlugin.createCoreException(serverXml + " has no jvmEntries");
    }
  }

  public Maybe<String> findFirst(ArgMatcher matcher) {
    return store((Element) jvmEntries.get(0)).findFirst(matcher);
  }

  public void apply(ArgChanges changes) throws CoreException {
    // An absent attribute reads as empty through getAttribute, so that entry starts from no
    // arguments and setAttribute then adds the attribute.
    for (Node entry : jvmEntries) {
      ((Element) entry).setAttribute(ATTRIBUTE, store((Element) entry).preview(changes));
    }
    XmlUtil.writeXmlFile(document, serverXml);
  }

  private static StringArgStore store(Element entry) {
    // Added arguments go after the others, quoted when they hold blanks or quotes; e.g. "-Xmx1g
    // -Dk=old" with property k=new becomes "-Xmx1g -Dk=new".
    return new StringArgStore(entry.getAttribute(ATTRIBUTE), ArgFormatter.QUOTED, false);
  }

}
