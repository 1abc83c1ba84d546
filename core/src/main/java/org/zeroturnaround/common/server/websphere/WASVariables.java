package org.zeroturnaround.common.server.websphere;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.CoreException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.util.xml.XmlUtil;
import org.zeroturnaround.util.xml.search.DomSearcher;
import org.zeroturnaround.util.xml.search.predicate.DomNamePredicate;

/**
 * The WebSphere variables of one server: the entries of the variables.xml files of its cell, node
 * and server (the nearer one wins), with ${NAME} references resolved.
 */
public class WASVariables {

  private static final Pattern REFERENCE = Pattern.compile("\\$\\{([^}]+)\\}");

  private final Map<String, String> variables = new HashMap<String, String>();

  private WASVariables() {
  }

  /**
   * @param serverXml .../cells/CELL/nodes/NODE/servers/SERVER/server.xml
   * @throws CoreException when server.xml is not there or a variables.xml cannot be read
   */
  public static WASVariables fromServerXmlPath(File serverXml) throws CoreException {
    if (!serverXml.isFile()) {
      throw RebelPlugin.createCoreException("No WebSphere server configuration at " + serverXml);
    }
    File serverDir = serverXml.getParentFile();
    File nodeDir = serverDir.getParentFile().getParentFile();
    File cellDir = nodeDir.getParentFile().getParentFile();
    WASVariables result = new WASVariables();
    for (File dir : new File[] { cellDir, nodeDir, serverDir }) {
      File file = new File(dir, "variables.xml");
      if (file.isFile()) {
        for (Node entry : DomSearcher.findRecursively(XmlUtil.loadXmlFile(file), new DomNamePredicate("entries"))) {
          Element element = (Element) entry;
          if (element.hasAttribute("symbolicName")) {
            result.variables.put(element.getAttribute("symbolicName"), element.getAttribute("value"));
          }
        }
      }
    }
    return result;
  }

  public Maybe<String> getJavaHome() {
    return resolve("JAVA_HOME");
  }

  /**
   * The variable's value, or none when it or a variable it refers to is not set.
   */
  private Maybe<String> resolve(String name) {
    String value = variables.get(name);
    for (int depth = 0; value != null && depth < 10; depth++) {
      Matcher m = REFERENCE.matcher(value);
      if (!m.find()) {
        return Maybe.some(value);
      }
      String referred = variables.get(m.group(1));
      value = referred == null ? null : value.substring(0, m.start()) + referred + value.substring(m.end());
    }
    return Maybe.none();
  }

}
