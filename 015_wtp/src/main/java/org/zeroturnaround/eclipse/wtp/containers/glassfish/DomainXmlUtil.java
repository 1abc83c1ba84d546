/*
 * Reads and edits the JVM options stored in a domain XML file. Loading resolves the document's DTD
 * only from bundled resources, then every java-config element is located. applyChanges adds or
 * rewrites, then removes, jvm-options children under each of them and writes the file back with
 * its doctype kept, while loadExistingConfiguration only inspects them.
 * addParameterToJavaConfigNode creates new elements from the static doc field that applyChanges
 * sets, so that helper depends on applyChanges having loaded the document first.
 */
package org.zeroturnaround.eclipse.wtp.containers.glassfish;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.util.xml.changes.ParameterChangesDto;
import org.zeroturnaround.util.xml.changes.ParameterDto;
import org.zeroturnaround.util.xml.search.DomSearcher;
import org.zeroturnaround.util.xml.search.predicate.DomNameAndTextContentPrefixPredicate;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;
import org.zeroturnaround.util.xml.search.predicate.DomPredicate;

public class DomainXmlUtil {
  
  private static final RebelLog log = RebelLog.getInstance(DomainXmlUtil.class);
  
  private static final String JVM_OPTIONS = "jvm-options";
  
  /**
   * Maps each accepted DTD system ID to the name of a resource stored next to this class; any
   * other system ID makes parsing fail.
   */
  private static final Map<String, String> DTD;
  static {
    DTD = new HashMap<String, String>();
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_3.dtd", "sun-domain_1_3.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_4.dtd", "sun-domain_1_4.dtd");
    DTD.put("http://www.sun.com/software/appserver/dtds/sun-domain_1_5.dtd", "sun-domain_1_5.dtd");
  }
  
  /**
   * Shared across calls and overwritten by every applyChanges; it has to be the document that owns
   * the nodes being edited, because appended elements are created from it.
   */
  private static Document doc;
  
  public static void applyChanges(ParameterChangesDto changes, File domainXmlFile) throws CoreException {
    try {
      doc = loadDomainXml(domainXmlFile);
      List<Node> javaConfigNodes = getJavaConfigNodes(doc);
      
      // Every java-config element receives the same edits, so a file with several such elements is
      // changed the same way in each.
      for (Node node : javaConfigNodes) {
        
        for (ParameterDto paramDto : changes.getParametersToAdd()) {
          addParameterToJavaConfigNode(node, paramDto);          
        }
        
        // Removals run after additions, so an option that was just added or rewritten is still
        // deleted if its text starts with a key in the removal list.
        for (ParameterDto paramDto : changes.getParametersToRemove()) {
          removeParameterFromJavaConfigNode(node, paramDto);
        }
      }
      
      writeDomainXml(doc, domainXmlFile);
    }
    catch (CoreException e) {
      // Logged here and rethrown so the caller still sees the failure.
      RebelLog.log(e);
      throw e;
    }
  }
  
  /**
   * 
   * @return array of booleans: [0] - true if our agent is used as javaagent, [1] - true if rebel.log set to true.
   */
  public static boolean[] loadExistingConfiguration(File domainXmlFile) throws CoreException {
    // Uses a local document, so reading the configuration leaves the static doc untouched.
    Document doc = loadDomainXml(domainXmlFile);
    List<Node> javaConfigNodes = getJavaConfigNodes(doc);
    boolean isRebelEnabled = isRebelEnabled(javaConfigNodes);
    boolean isLoggingEnabled = isLoggingEnabled(javaConfigNodes);
    return new boolean[] {isRebelEnabled, isLoggingEnabled};
  }
  
  private static boolean isRebelEnabled(List<Node> javaConfigNodes) {
    DomPredicate p = new DomNameAndTextContentPrefixPredicate(JVM_OPTIONS, "-javaagent:");
    for (Node node : javaConfigNodes) {
      List<Node> currentParamNodes = DomSearcher.findRecursively(node, p);
      for (Node paramNode : currentParamNodes) {
        // An option counts only when it starts with -javaagent: and also names the jar tested in
        // isJRebelNode; other agents are ignored.
        if (isJRebelNode(paramNode)) {
          debug(" -- jre");
          return true;
        }
      }
    }
    debug(" JREBEL = FALSE!!");
    return false;
  }
  
  private static boolean isLoggingEnabled(List<Node> javaConfigNodes) {
    DomPredicate p = new DomNameAndTextContentPrefixPredicate(JVM_OPTIONS, "-Drebel.log");
    for (Node node : javaConfigNodes) {
      List<Node> currentParamNodes = DomSearcher.findRecursively(node, p);
      for (Node paramNode : currentParamNodes) {
        if (isLoggingEnablingNode(paramNode)) {
          debug(" -- rebel logging = true");
          return true;
        }
      }
    }
    debug(" LOGGING = FALSE!!");
    return false;
  }
  
  private static boolean isLoggingEnablingNode(Node node) {
    // Any occurrence of true counts: for example, -Drebel.log=true matches while -Drebel.log=false
    // does not.
    return node.getTextContent().contains("true");
  }
  
  private static boolean isJRebelNode(Node node) {
    return node.getTextContent().contains("jrebel.jar");
  }
  
  private static Document loadDomainXml(File domainXmlFile) throws CoreException {
    try {
      // The resolver keeps parsing offline. A listed DTD is read from the bundled resource, and
      // any other external entity aborts loading, which reaches the caller here as a
      // CoreException.
      return XmlUtil.loadXmlFile(domainXmlFile, getSunEntityResolver());
    }
    catch (Exception e) {
      throw RebelPlugin.createCoreException("Xml file loading failed!", e);
    }
  }
  
  private static void writeDomainXml(Document domainXml, File domainXmlFile) throws CoreException {
    Transformer transformer = XmlUtil.getDefaultTransformer();
    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
    transformer.setOutputProperty(OutputKeys.METHOD, "xml");
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
    
    // Copied onto the transformer because serializing a DOM does not emit the DOCTYPE by itself;
    // without this the written file would lose its DTD reference.
    DocumentType dt = domainXml.getDoctype();
    if (dt != null) {
      transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, dt.getPublicId());
      transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, dt.getSystemId());
    }
    XmlUtil.writeXmlFile(domainXml, domainXmlFile, transformer);
  }
  

  private static List<Node> getJavaConfigNodes(Document domainXmlDoc) {
    // Matches java-config elements at any depth; an empty list leaves applyChanges nothing to
    // edit, but it still rewrites the file.
    List<Node> nodes = DomSearcher.findRecursively(domainXmlDoc, new DomNamePredicate("java-config"));
    XmlUtil.debugNodes(nodes);
    return nodes;
  }
  
  private static void addParameterToJavaConfigNode(Node javaConfigNode, ParameterDto paramDto) {
    String newTextContent = paramDto.toString();
    debug(" ############### adding VM parameter: " + newTextContent);
    
    DomPredicate p = new DomNameAndTextContentPrefixPredicate(JVM_OPTIONS, paramDto.getConstantPrefix());
    List<Node> currentParamNodes = DomSearcher.findRecursively(javaConfigNode, p);
    
    // Only the first option with the constant prefix is rewritten, and only when its text differs;
    // any further matches are left as they are. With no match, a new jvm-options element holding
    // the full parameter text is appended.
    if (currentParamNodes.size() > 0) {
      Node currentParamNode = currentParamNodes.get(0);
      String textContent = currentParamNode.getTextContent();
      if (!textContent.equals(newTextContent)) {
        currentParamNode.setTextContent(newTextContent);
      }
    }
    else {
      javaConfigNode.appendChild(doc.createElement(JVM_OPTIONS))
                    .appendChild(doc.createTextNode(newTextContent));
    }
  }
  
  private static void removeParameterFromJavaConfigNode(Node parent, ParameterDto param) {
    String paramName = param.getKey();
    debug(" ############### removing VM parameter: name=" + paramName);
    
    // Matching is by text prefix, so every jvm-options element starting with the key is removed;
    // for example, a key -Dfoo also matches -Dfoo.bar=1.
    DomPredicate p = new DomNameAndTextContentPrefixPredicate(JVM_OPTIONS, paramName);
    List<Node> currentParamNodes = DomSearcher.findRecursively(parent, p);

    for (Node nodeToRemove : currentParamNodes) {
      parent.removeChild(nodeToRemove);
    }
  }

  private static EntityResolver getSunEntityResolver() {
    return new EntityResolver() {
      public InputSource resolveEntity(String publicId, String systemId)
          throws SAXException {
        if (DTD.containsKey(systemId)) {
          // Loaded relative to this class's package, since the map holds bare file names.
          InputStream stream = DomainXmlUtil.class.getResourceAsStream(DTD.get(systemId));
          return new InputSource(stream);
        }
        throw new SAXException("unable to resolve remote entity, sid = " + systemId);
      }
    };
  }
  
  private static void debug(Object msg) {
    log.debug(msg.toString());
  }
}
