/*
 * Finds WebSphere profile and server.xml locations on disk. A profile is found by querying the
 * profile registry XML with XPath. The registry sits at properties/profileRegistry.xml or wherever
 * wasprofile.properties points, and <install>/profiles/<name> is the fallback. server.xml is
 * either assembled from given cell and node names or found by scanning config/cells and then nodes
 * for the first child holding the expected entries. The public-facing lookups log failures and
 * return null, while the private scanning helpers throw.
 */
package org.zeroturnaround.eclipse.wtp.containers.websphere;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.w3c.dom.Document;
import org.zeroturnaround.jrebel.client.logger.Log;

public class WebsphereUtil {

  private static final Log log = Log.getInstance(WebsphereUtil.class);
  
  private static final String PROFILE_REGISTRY_KEY = "WS_PROFILE_REGISTRY";
  private static final String WAS_PROFILE_PROPERTIES = "wasprofile.properties";
  private static final String WAS_PROFILE_REGISTRY = "profileRegistry.xml";

  protected static void debug(String msg) {
    log.debug(msg);
  }

  /**
   * Logs at debug level, the same as debug.
   */
  protected static void trace(String msg) {
    log.debug(msg);
  }

  protected static String getProfilePath(String serverInstallPath, String profileName) {
    String xpath = "/*/profile[@name='" + profileName + "']/@path";

    // This can be null when no registry location is known. parse then throws, and getXPathValue
    // returns null.
    File profileRegistryFile = getProfileRegistryPath(serverInstallPath);
    String profilePath = getXPathValue(profileRegistryFile, xpath);

    // When no profile matches, STRING evaluation yields an empty string. No such file exists, so
    // the default location is tried.
    if (profilePath != null) {
      File profileFile = new File(profilePath);
      if (profileFile.exists()) {
        return profilePath;
      }
    }

    log.info("profile can not be found from " + profileRegistryFile + " with XPath " + xpath);
    
    // With install path /opt/WAS and profile "AppSrv01", this checks /opt/WAS/profiles/AppSrv01.
    String defaultProfileLocation = Path.fromOSString(serverInstallPath).append("profiles").append(profileName).toOSString();
    if (new File(defaultProfileLocation).exists()) {
      log.info("found profile from " + defaultProfileLocation);
      return defaultProfileLocation;
    }
    else
      return null;
  }

  private static File getProfileRegistryPath(String serverInstallPath) {
    String profileRegistry = "properties" + File.separator + WAS_PROFILE_REGISTRY;
    File registry = new File(new File(serverInstallPath), profileRegistry);

    // A registry missing from its usual place is looked up through the WS_PROFILE_REGISTRY entry
    // of wasprofile.properties.
    if (!registry.exists()) {
      log.info("profileRegistry not at " + registry.getPath());
      Properties wasProperties = loadWasProfileProperties(serverInstallPath);

      // A missing properties file gives empty Properties, so this is null and the registry is
      // reported as unknown.
      String profileRegistryPath = (String) wasProperties.get(PROFILE_REGISTRY_KEY);
      if (profileRegistryPath == null) {
        log.warn("wasprofile does not contain " + PROFILE_REGISTRY_KEY);
        return null;
      }
      log.info("found profileRegistry path: " + profileRegistryPath);
      // With install path /opt/WAS, "${was.install.root}/properties/profileRegistry.xml" becomes
      // "/opt/WAS/properties/profileRegistry.xml".
      if (profileRegistryPath.indexOf("${was.install.root}") != -1) {
        profileRegistryPath = profileRegistryPath.replace("${was.install.root}", serverInstallPath);
      }
      registry = new File(profileRegistryPath);
    }

    return registry;
  }

  private static Properties loadWasProfileProperties(String serverInstallPath) {
    String wasPropertiesPath = "properties" + File.separator + WAS_PROFILE_PROPERTIES;
    File wasPropertiesFile = new File(new File(serverInstallPath), wasPropertiesPath);
    
    Properties properties = new Properties();
    // Read errors are only logged, so callers always get a Properties object, possibly empty.
    try (FileInputStream in = new FileInputStream(wasPropertiesFile)) {
      properties.load(in);
    } catch (FileNotFoundException e) {
      log.info(wasPropertiesFile.getPath() + " not found", e);
    } catch (IOException e) {
      log.info("Error looking up " + WAS_PROFILE_PROPERTIES, e);
    }
    
    return properties;
  }

  private static String getXPathValue(File file, String xPath) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setExpandEntityReferences(false);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.parse(file);

      XPathFactory xPathfactory = XPathFactory.newInstance();
      XPath xpath = xPathfactory.newXPath();
      XPathExpression expr = xpath.compile(xPath);

      // The attribute value is returned as text. Any parse or XPath error is caught below and
      // turned into null.
      return (String) expr.evaluate(doc, XPathConstants.STRING);
    } catch (Exception e) {
      log.error("getting value via XPath threw exception", e);
      return null;
    }
  }
  
  protected static String getServerXmlPath(String profilePath, String serverName) {
    try {
      // Exceptions thrown by the directory scan are caught here and reported as a null path.
      IPath serverLevelPath = getServerLevelPath(profilePath, serverName);
      IPath serverXMLPath = serverLevelPath.append("server.xml");
      log.info("Using server.xml: " + serverXMLPath.toOSString());
      return serverXMLPath.toOSString();
    }
    catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  private static IPath getServerLevelPath(String profilePath, String serverName) throws Exception {
    IPath nodeLevelPath = getNodeLevelPath(profilePath);
    IPath serversPath = nodeLevelPath.append("servers");
    log.debug("Using servers directory: " + serversPath.toOSString());
    // The server directory is appended without checking that it exists.
    return serversPath.append(serverName);
  }

  private static IPath getNodeLevelPath(String profilePath)
    throws Exception {
    IPath cellLevelPath = getCellLevelPath(profilePath);
    IPath nodesPath = cellLevelPath.append("nodes");
    log.debug("Using nodes directory: " + nodesPath.toOSString());
    // A node directory qualifies only if it contains both a "servers" entry and node.xml.
    String[] verifyList = { "servers", "node.xml" };
    return findAndVerify(nodesPath, verifyList);
  }

  private static IPath getCellLevelPath(String profilePath)
    throws Exception {
    IPath cellsDir = new Path(profilePath).append("config").append("cells");

    log.debug("Using cells directory: " + cellsDir.toOSString());
    // A cell directory qualifies only if it contains both a "nodes" entry and cell.xml.
    String[] verifyList = { "nodes", "cell.xml" };
    return findAndVerify(cellsDir, verifyList);
  }

  /**
   * Returns the first child of the directory that contains every entry of the verify list.
   *
   * @param path - cells or nodes directory
   * @param verifyList - entries each child must contain
   */
  private static IPath findAndVerify(IPath path, String[] verifyList)
    throws Exception {
    File directory = new File(path.toString());

    if (directory.exists() && directory.isDirectory()) {
      // File.listFiles gives no ordering guarantee, so when several children qualify, which one is
      // returned is not fixed.
      File[] files = directory.listFiles();
      // listFiles returns null on an I/O error; that case is treated like an empty directory.
      if (files != null) {
        File[] children;
        int count = (children = files).length;

        for (int i = 0; i < count; i++) {
          File file = children[i];

          IPath childPath = path.append(file.getName());

          if (verifyDirectory(childPath, verifyList)) {
            return childPath;
          }
        }
      }
    }

    log.error("Couldn't find {} from any of the folders at {}", Arrays.asList(verifyList), path.toOSString());
    // Thrown when the directory is missing or no child qualifies. The scan is aborted, and
    // getServerXmlPath turns this into null.
    throw new Exception("server.xml not found");
  }

  private static boolean verifyDirectory(IPath path, String[] verifyList) {
    // A plain file among the children fails the later checks, because nothing can exist beneath
    // it.
    if (path == null || !path.toFile().exists()) {
      return false;
    }
    // A null list checks only that the path exists.
    if (verifyList != null) {
      String[] names;
      int count = (names = verifyList).length;

      for (int i = 0; i < count; i++) {
        String name = names[i];

        if (!(path.append(name).toFile().exists())) {
          return false;
        }
      }
    }
    return true;
  }
  
  /**
   * No scanning or existence checks are done. Cell "c1", node "n1" and server "server1" give
   * <profile>/config/cells/c1/nodes/n1/servers/server1/server.xml.
   */
  protected static String getServerXmlPath(String profilePath, String cellName, String nodeName, String serverName) {
    return Path.fromOSString(profilePath)
        .append("config")
        .append("cells")
          .append(cellName)
        .append("nodes")
          .append(nodeName)
        .append("servers")
          .append(serverName)
        .append("server.xml").toOSString();
  }
}
