/*
 * Parses XML files into DOM documents and writes them back through a JAXP Transformer, turning
 * read and write failures into CoreExceptions from the plug-in. By default, reading answers each
 * external entity request with a reader that has no content, so no DTD is loaded. Writing copies
 * the document's doctype identifiers onto the transformer, so the written file keeps its DOCTYPE
 * line. debugNodes logs node names and their text at debug level.
 */
package org.zeroturnaround.util.xml;

import java.io.File;
import java.io.StringReader;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Reads and writes the XML configuration files of application servers.
 */
public class XmlUtil {

  private static final Log log = Log.getInstance(XmlUtil.class);

  /**
   * Loads the file; external DTDs are not fetched.
   */
  public static Document loadXmlFile(File file) throws CoreException {
    // The resolver answers each external entity or DTD lookup with a reader that has no content,
    // so no file or network access happens for them while parsing.
    return loadXmlFile(file, (publicId, systemId) -> new InputSource(new StringReader("")));
  }

  public static Document loadXmlFile(File file, EntityResolver resolver) throws CoreException {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Entity references stay in the tree as reference nodes instead of being replaced by their
      // text.
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      builder.setEntityResolver(resolver);
      return builder.parse(file);
    } catch (Exception e) {
      // Any parser, I/O or configuration error becomes a CoreException that names the file and
      // carries the cause.
      throw RebelPlugin.createCoreException("Could not read " + file + ": " + e.getMessage(), e);
    }
  }

  /**
   * A transformer that keeps the document as it is (no re-indenting).
   */
  public static Transformer getDefaultTransformer() {
    try {
      TransformerFactory factory = TransformerFactory.newInstance();
      // Limits which protocols the transformer may use to load external DTDs.
      factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      Transformer transformer = factory.newTransformer();
      // No indent property is set, so the output keeps the document's own whitespace; only the
      // encoding is fixed, to UTF-8.
      transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
      return transformer;
    } catch (Exception e) {
      // Configuration failures here are unchecked, unlike read and write failures, which become
      // CoreExceptions.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Writes the document, with its doctype if it has one.
   */
  public static void writeXmlFile(Document document, File file) throws CoreException {
    Transformer transformer = getDefaultTransformer();
    // The identity transform does not write the DOM doctype node by itself, so without these
    // properties the DOCTYPE would be lost; each identifier is copied only when it is present.
    if (document.getDoctype() != null) {
      if (document.getDoctype().getPublicId() != null) {
        transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, document.getDoctype().getPublicId());
      }
      if (document.getDoctype().getSystemId() != null) {
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
      }
    }
    writeXmlFile(document, file, transformer);
  }

  public static void writeXmlFile(Document document, File file, Transformer transformer) throws CoreException {
    try {
      transformer.transform(new DOMSource(document), new StreamResult(file));
    } catch (Exception e) {
      throw RebelPlugin.createCoreException("Could not write " + file + ": " + e.getMessage(), e);
    }
  }

  public static void debugNodes(List<Node> nodes) {
    for (Node node : nodes) {
      // The text is joined before debug is called, so any "{}" in a node's text has no argument
      // and stays as it is, and the string is built even when debug output is off.
      log.debug(node.getNodeName() + ": " + node.getTextContent());
    }
  }

}
