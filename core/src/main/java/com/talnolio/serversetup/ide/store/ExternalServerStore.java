/*
 * Reads and writes lists of ServerWithDomains as one XML file through the DOM. load parses each
 * server element into a ContainerInfo plus its domains. save builds a completely new document and
 * overwrites the file. Java VMs pass through readVM and writeVM as prefixed strings. The store
 * keeps no state but the file path, so every load reads the file anew.
 */
package com.talnolio.serversetup.ide.store;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ContainerType;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;

/**
 * Keeps the list of servers in an XML file:
 * {@code <servers><server type= root= version=><domain location= detectedJava= selectedJava=/>}.
 * A VM is written as home:PATH (a Java home) or exe:PATH (a java executable).
 */
public class ExternalServerStore {

  private final File xmlFile;

  public ExternalServerStore(File xmlFile) {
    this.xmlFile = xmlFile;
  }

  public String getLocationAbsolutePath() {
    return xmlFile.getAbsolutePath();
  }

  /**
   * The stored servers, in a list the caller may change; empty while the file does not exist.
   *
   * @throws IllegalStateException when the file cannot be read
   */
  public List<ServerWithDomains> load() {
    List<ServerWithDomains> servers = new ArrayList<ServerWithDomains>();
    // A missing file counts as no servers, not as an error.
    if (!xmlFile.exists()) {
      return servers;
    }
    try {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile);
      // Only direct children named server are read.
      for (Element server : children(doc.getDocumentElement(), "server")) {
        String version = server.getAttribute("version");
        // For a missing attribute, getAttribute returns "", so a missing version becomes null,
        // matching save, which leaves out a null version. A missing or unknown type makes valueOf
        // throw IllegalArgumentException.
        ContainerInfo info = new ContainerInfo(ContainerType.valueOf(server.getAttribute("type")), new File(server.getAttribute("root")),
            version.isEmpty() ? null : version);
        List<Domain> domains = new ArrayList<Domain>();
        for (Element element : children(server, "domain")) {
          // A missing detectedJava attribute reads as "" and becomes none.
          Domain domain = new Domain(info, new File(element.getAttribute("location")), readVM(element.getAttribute("detectedJava")));
          domain.selectedJavaHome = readVM(element.getAttribute("selectedJava"));
          domains.add(domain);
        }
        servers.add(new ServerWithDomains(info, domains));
      }
    } catch (ParserConfigurationException | SAXException | IOException | IllegalArgumentException e) {
      // IllegalArgumentException is caught along with the parse errors, so a bad type also ends up
      // as IllegalStateException.
      throw new IllegalStateException("Cannot read " + xmlFile + ": " + e.getMessage(), e);
    }
    return servers;
  }

  /**
   * @throws IllegalStateException when the file cannot be written
   */
  public void save(List<ServerWithDomains> servers) {
    try {
      // A fresh document is built each time, so anything in the old file that is not modelled here
      // is lost on save.
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element) doc.appendChild(doc.createElement("servers"));
      for (ServerWithDomains server : servers) {
        Element element = (Element) root.appendChild(doc.createElement("server"));
        element.setAttribute("type", server.info.getType().name());
        // Paths are stored as absolute paths, so a relative root does not depend on the working
        // directory when the file is read back.
        element.setAttribute("root", server.info.getRoot().getAbsolutePath());
        if (server.info.getVersion() != null) {
          element.setAttribute("version", server.info.getVersion());
        }
        for (Domain domain : server.domains) {
          Element domainElement = (Element) element.appendChild(doc.createElement("domain"));
          domainElement.setAttribute("location", domain.location.getAbsolutePath());
          writeVM(domainElement, "detectedJava", domain.detectedJavaHome);
          writeVM(domainElement, "selectedJava", domain.selectedJavaHome);
        }
      }
      // Creates missing parent folders so that writing to a new location does not fail.
      xmlFile.getAbsoluteFile().getParentFile().mkdirs();
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(doc), new StreamResult(xmlFile));
    } catch (ParserConfigurationException | TransformerException e) {
      throw new IllegalStateException("Cannot write " + xmlFile + ": " + e.getMessage(), e);
    }
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> children = new ArrayList<Element>();
    // Walks only the direct children, unlike getElementsByTagName, which would also return nested
    // elements.
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element && node.getNodeName().equals(name)) {
        children.add((Element) node);
      }
    }
    return children;
  }

  private static Maybe<JavaVM> readVM(String value) {
    if (value.startsWith("home:")) {
      // For example, "home:/opt/jdk" gives a Java home of /opt/jdk; 5 is the length of "home:".
      return Maybe.<JavaVM> some(new JavaHomeJVM(new File(value.substring(5))));
    }
    // For example, "exe:/usr/bin/java" gives that executable; any other value, including "", gives
    // none.
    return value.startsWith("exe:") ? Maybe.some(new JavaVM(value.substring(4))) : Maybe.<JavaVM> none();
  }

  private static void writeVM(Element element, String attribute, Maybe<JavaVM> vm) {
    // A null or empty Maybe leaves the attribute out, and load reads that back as none.
    if (vm != null && vm.isDefined()) {
      JavaVM jvm = vm.get();
      // A JavaHomeJVM is written with its home folder. Any other JavaVM is written as the path to
      // its java executable.
      element.setAttribute(attribute, jvm instanceof JavaHomeJVM ? "home:" + ((JavaHomeJVM) jvm).javaHome.getAbsolutePath() : "exe:" + jvm.pathToJavaExe());
    }
  }

}
