/*
 * Builds a Configuration for a project by reading two files found on its classpath:
 * rebel-remote.xml, which supplies the remote id and application URL, and rebel.xml, which
 * supplies the directories to upload. Problems are reported both to the console and as problem
 * markers of a single custom type, and all old markers of that type are cleared at the start of
 * each parse. Each directory entry is turned into a project-relative prefix with a trailing slash
 * and an Ant-style include/exclude pattern. Entries that resolve outside the project are skipped
 * with a console message rather than failing the parse.
 */
package org.zeroturnaround.eclipse.remoting.pusher;

import com.talnolio.javarebel.support.resource.virtual.pattern.AntPathPattern;
import com.talnolio.javarebel.support.resource.virtual.pattern.PathPattern;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import nanoxml.XMLElement;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration.Dir;
import org.zeroturnaround.eclipse.remoting.pusher.Configuration.Link;
import com.talnolio.jrebel.remoting.util.XmlUtil;

public class ConfigurationParser {

  public static Configuration parse(IProject project) throws Exception {
    return parse(project, null);
  }

  /**
   * When rebelXmlOverride is given it replaces the classpath lookup for rebel.xml. Both files are
   * checked before returning, so a missing rebel-remote.xml and a missing rebel.xml each get a
   * marker, and the result is then null.
   */
  public static Configuration parse(IProject project, IFile rebelXmlOverride) throws Exception {
    Configuration conf = new Configuration(project);
    conf.projectRoot = project.getLocation().toString();
    JrConsole.debug("Parsing configuration for " + conf.projectRoot);
    boolean error = false;

    // Markers of this type are cleared on the project and all of its members, so only problems
    // found in this parse remain visible.
    project.deleteMarkers("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem", false, IResource.DEPTH_INFINITE);
    IFile rebelRemote = ProjectHelper.findClasspathFile(project, "rebel-remote.xml", true);
    if (rebelRemote == null) {
      error = true;
      addError(project, "rebel-remote.xml not found", 0);
    }
    IFile rebelXml = (rebelXmlOverride != null) ? rebelXmlOverride : ProjectHelper.findClasspathFile(project, "rebel.xml", false);
    if (rebelXml == null || !rebelXml.exists()) {
      error = true;
      addError(project, "rebel.xml not found", 0);
    }
    if (error) {
      return null;
    }
    parseRebelRemote(conf, project, rebelRemote);
    parseRebelXml(conf, rebelXml);
    JrConsole.debug("Parsed configuration: " + conf);
    return conf;
  }

  /**
   * A line number of 0 or less leaves the marker without a line attribute. Every call in this
   * class passes 0.
   */
  private static void addError(IResource resource, String msg, int lienNumber) throws CoreException {
    JrConsole.error(msg);
    IMarker marker = resource.createMarker("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem");
    marker.setAttribute(IMarker.MESSAGE, msg);
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
    if(lienNumber > 0) {
      marker.setAttribute(IMarker.LINE_NUMBER, lienNumber);
    }
  }

  private static void addWarning(IResource resource, String msg, int lienNumber) throws CoreException {
    JrConsole.error("Warning: " + msg);
    IMarker marker = resource.createMarker("org.zeroturnaround.eclipse.remoting.rebelRemotingProblem");
    marker.setAttribute(IMarker.MESSAGE, msg);
    marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
    if(lienNumber > 0) {
      marker.setAttribute(IMarker.LINE_NUMBER, lienNumber);
    }
  }

  private static void parseRebelRemote(Configuration conf, IProject project, IFile rebelRemote) throws Exception {
    InputStream in = rebelRemote.getContents();
    XMLElement xml = null;
    try {
      xml = XmlUtil.parse(in);
      // The id and url elements are both read here. Any failure in this block, including in XML
      // parsing, is reported as a generic error marker on rebel-remote.xml and then rethrown to
      // the caller of parse.
      conf.remoteID = XmlUtil.getChildElement(xml, "id").getContent();
      XMLElement urlElem = XmlUtil.getChildElement(xml, "url");
      String urlStr = urlElem.getContent();
      try {
        if(urlStr.endsWith("/") == false) {
          addWarning(rebelRemote, "Missing trailing slash for application url in rebel-remote.xml: '" + urlStr + "'",0);
          urlStr += "/";
        }
        conf.remoteURL = new URL(urlStr);
        // A non-HTTP protocol only adds an error marker. remoteURL keeps that value and parsing
        // continues.
        if("http".equals(conf.remoteURL.getProtocol()) == false && "https".equals(conf.remoteURL.getProtocol()) == false) {
          addError(rebelRemote, "Non-HTTP application url in rebel-remote.xml: '" + urlStr + "'",0);
        }
      } catch (MalformedURLException e) {
        // When the URL is malformed, remoteURL stays null but parsing still continues.
        addError(rebelRemote, "Invalid application url in rebel-remote.xml: '" + urlStr + "'",0);
      }
    } catch (Exception e) {
      addError(rebelRemote, "Error parsing rebel-remote.xml",0);
      throw e;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  private static void parseRebelXml(Configuration conf, IFile rebelXml) throws Exception {
    InputStream in = rebelXml.getContents();
    try {
      parseRebelXml(conf, in);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception e) {
          // ignore
        }
      }
    }
  }

  /**
   * The caller owns the stream and closes it. A missing classpath or web section leaves the
   * corresponding empty list created by Configuration.
   */
  public static void parseRebelXml(Configuration conf, InputStream rebelFile) throws Exception {
    XMLElement xml = XmlUtil.parse(rebelFile);

    XMLElement cp = XmlUtil.getChildElement(xml, "classpath");
    if (cp != null) {
      conf.classPath = readClasspath(conf, cp);
    }
    XMLElement webNode = XmlUtil.getChildElement(xml, "web");
    if (webNode != null) {
      conf.webPath = readWeb(conf, webNode);
    }
  }

  private static List<Configuration.Dir> readClasspath(Configuration conf, XMLElement cp) {
    List<Dir> classpath = new ArrayList<Dir>();
    XMLElement[] dirs = XmlUtil.getChildElements(cp, "dir");
    for (int i = 0; i < dirs.length; i++) {
      Dir dir = readDirEntry(conf, dirs[i]);
      if (dir != null) {
        classpath.add(dir);
      }
    }
    return classpath;
  }

  private static List<Configuration.Link> readWeb(Configuration conf, XMLElement webNode) {
    List<Link> webPath = new ArrayList<Link>();
    XMLElement[] links = XmlUtil.getChildElements(webNode, "link");
    for (int i = 0; i < links.length; i++) {
      Link web = new Link();
      web.target = XmlUtil.getAttribute(links[i], "target");
      // A link without a target maps its dirs to the web root.
      if (web.target == null) {
        web.target = "/";
      }
      if (!web.target.endsWith("/")) {
        web.target += "/";
      }
      XMLElement[] linkDirs = XmlUtil.getChildElements(links[i], "dir");
      for (int j = 0; j < linkDirs.length; j++) {
        Dir dir = readDirEntry(conf, linkDirs[j]);
        if (dir != null) {
          web.dirs.add(dir);
        }
      }
      // Links whose dirs were all skipped are dropped, so every Link kept has at least one Dir.
      if (web.dirs.size() > 0) {
        webPath.add(web);
      }
    }
    return webPath;
  }

  /**
   * Resolves the name attribute to a project-relative prefix ending in "/", or returns null when
   * it cannot. The name may use the workspace variable, another ${...} variable, or an absolute
   * path under the project root.
   */
  private static Dir readDirEntry(Configuration conf, XMLElement dir) {
    String pathNameOriginal = dir.getStringAttribute("name");
    String pathName = pathNameOriginal;

    // Backslashes are converted first so that Windows-style names compare correctly against the
    // forward-slash prefixes used below.
    pathName = pathName.replace('\\', '/');    
    String workspacePathVar = "${rebel.workspace.path}";
    if (pathName.startsWith(workspacePathVar)) {
      JrConsole.debug("Expanding ${rebel.workspace.path} to workspace root");
      pathName = pathName.substring(workspacePathVar.length());
      if (pathName.startsWith("/")) {
        pathName = pathName.substring(1);
      }
      // Both sides get "/" appended so that a project "proj" does not accept "projX/...". Example:
      // "${rebel.workspace.path}/proj/web" becomes "proj/web", then "/web", and finally "web".
      if ((pathName + "/").startsWith(conf.project.getName() + "/")) {
        pathName = pathName.substring(conf.project.getName().length());
      } else {
        JrConsole.echo("Warning: dir " + pathNameOriginal + " is outside the project and therefore ignored");
        return null;
      }
      if (pathName.startsWith("/")) {
        pathName = pathName.substring(1);
      }
    } else if (pathName.startsWith("${")) {
      // The search starts after "${". The variable's name is ignored, and the text after "}" is
      // taken as project-relative, which must name an existing folder.
      int pos = pathName.indexOf("}", 2);
      if (pos == -1) {
        JrConsole.echo("Error: Illegal variable in " + pathNameOriginal);
        return null;
      } else {
        JrConsole.debug("Expanding {$" + pathName.substring(2, pos) + "} to project root");
        pathName = pathName.substring(pos + 1);
        if (pathName.startsWith("/")) {
          pathName = pathName.substring(1);
        }
        if (!conf.project.getFolder(pathName).exists()) {
          JrConsole.echo("Cannot find " + pathNameOriginal);
          return null;
        }
      }
    } else if (!(pathName + "/").startsWith(conf.projectRoot + "/")) {
      JrConsole.echo("Warning: " + pathNameOriginal + " is outside the project");
      return null;
    } else {
      // Example: with root "/ws/proj", "/ws/proj/bin" becomes "bin". Math.min keeps substring in
      // range when the name equals the root exactly.
      pathName = pathName.substring(Math.min(conf.projectRoot.length() + 1, pathName.length()));
    }
    if (!pathName.endsWith("/")) {
      pathName = pathName + "/";
    }

    JrConsole.echo("Directory " + pathName + " will be used for uploading");
    String[] includes = collectAttributeValues(dir, "include", "name");
    String[] excludes = collectAttributeValues(dir, "exclude", "name");

    PathPattern pattern = new AntPathPattern(includes, excludes, false);

    Dir dirConf = new Dir();
    dirConf.dirPath = pathName;
    dirConf.pattern = pattern;
    return dirConf;
  }

  /** Assumes two-level deep notation, like <include name="foo"/> */
  private static String[] collectAttributeValues(XMLElement dir, String nodeName, String attributeName) {
    // Child elements that lack the attribute are skipped, and with no matching children the result
    // is an empty array.
    XMLElement[] nodes = XmlUtil.getChildElements(dir, nodeName);
    List<String> values = new ArrayList<String>();
    for (XMLElement node : nodes) {
      String value = XmlUtil.getAttribute(node, attributeName);;
      if (value != null) {
        values.add(value);
      }
    }
    return values.toArray(new String[values.size()]);
  }

}
