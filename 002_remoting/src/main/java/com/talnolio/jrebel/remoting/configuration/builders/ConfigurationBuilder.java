/*
 * Builds a Configuration from the two XML sources. build parses rebel-remote.xml first to get the
 * id, then walks the classpath dirs and the web link dirs of rebel.xml and passes each one to
 * addDir. addDir maps a dir name to a project-relative folder through toProjectRelative, which
 * resolves the variable prefixes and rejects anything outside projectDir by way of isInProject. A
 * rejected dir is warned about and skipped instead of failing the build, while parse or I/O
 * problems and a missing id become ConfigurationError.
 */
package com.talnolio.jrebel.remoting.configuration.builders;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.talnolio.jrebel.remoting.Configuration;
import com.talnolio.jrebel.remoting.Configuration.Dir;
import com.talnolio.jrebel.remoting.configuration.ConfigurationError;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.log.Logger;
import com.talnolio.jrebel.remoting.util.XmlUtil;

import nanoxml.XMLElement;
import nanoxml.XMLParseException;

/**
 * Reads a project's rebel-remote.xml (the module id, child element {@code <id>} of the root) and
 * rebel.xml ({@code <classpath><dir name>} and {@code <web><link target><dir name>}, each dir with
 * {@code <include name>} / {@code <exclude name>} patterns). Only folders inside the project are
 * used. A name may start with {@code ${rebel.workspace.path}} (the workspace folder) or with another
 * {@code ${var}}, which stands for the project folder.
 */
public class ConfigurationBuilder {

  private static final String WORKSPACE_VAR = "${rebel.workspace.path}";

  private final Source rebelXml;
  private final Source rebelRemoteXml;
  private final File projectDir;
  private final File workspaceDir;

  public ConfigurationBuilder(Source rebelXml, Source rebelRemoteXml, File projectDir, File workspaceDir) {
    this.rebelXml = rebelXml;
    this.rebelRemoteXml = rebelRemoteXml;
    this.projectDir = projectDir;
    this.workspaceDir = workspaceDir;
  }

  public Configuration build() throws ConfigurationError {
    // rebel-remote.xml is parsed first, so a broken or id-less rebel-remote.xml fails before
    // rebel.xml is read.
    String id = XmlUtil.getChildElementContent(parse(rebelRemoteXml, "rebel-remote.xml"), "id");
    if (id == null) {
      throw new ConfigurationError("Missing <id> in rebel-remote.xml");
    }
    Configuration conf = new Configuration(id, projectDir);
    XMLElement xml = parse(rebelXml, "rebel.xml");
    XMLElement classpath = XmlUtil.getChildElement(xml, "classpath");
    if (classpath != null) {
      for (XMLElement dir : XmlUtil.getChildElements(classpath, "dir")) {
        addDir(conf, dir, null);
      }
    }
    XMLElement web = XmlUtil.getChildElement(xml, "web");
    if (web != null) {
      for (XMLElement link : XmlUtil.getChildElements(web, "link")) {
        String target = XmlUtil.getAttribute(link, "target");
        // The target is normalised to start and end with a single '/': backslashes become '/' and
        // runs of '/' collapse. For example, a\b gives /a/b/, /x// gives /x/, and a missing
        // attribute gives /.
        target = target == null ? "/" : ("/" + target.replace('\\', '/') + "/").replaceAll("/+", "/");
        for (XMLElement dir : XmlUtil.getChildElements(link, "dir")) {
          addDir(conf, dir, target);
        }
      }
    }
    Logger.getInstance().debug("Parsed configuration: " + conf);
    return conf;
  }

  private void addDir(Configuration conf, XMLElement dir, String target) {
    String name = XmlUtil.getAttribute(dir, "name");
    // A dir without a name is handled like one outside the project: it is warned about with name
    // null and skipped.
    String relative = name == null ? null : toProjectRelative(name.replace('\\', '/'));
    if (relative == null) {
      Logger.getInstance().warn("Warning: dir " + name + " is outside the project and therefore ignored");
      return;
    }
    Logger.getInstance().debug("Directory " + relative + " will be used for uploading");
    conf.addDir(new Dir(relative, target, values(dir, "include"), values(dir, "exclude")));
  }

  /** The folder relative to the project, ending in '/' ("" for the project itself), or null. */
  private String toProjectRelative(String name) {
    File dir;
    if (name.startsWith(WORKSPACE_VAR)) {
      String rest = name.substring(WORKSPACE_VAR.length());
      dir = new File(workspaceDir, rest);
      String projectPrefix = "/" + projectDir.getName();
      // If the workspace path lands outside the project but the rest begins with the project
      // folder's name, the rest is re-rooted at projectDir. For example, workspace /ws, project
      // /p/app and rest /app/web give /p/app/web.
      if (!isInProject(dir) && (rest.equals(projectPrefix) || rest.startsWith(projectPrefix + "/"))) {
        // a project kept outside the workspace folder
        dir = new File(projectDir, rest.substring(projectPrefix.length()));
      }
    } else if (name.startsWith("${") && name.indexOf('}') > 0) {
      // Any other ${...} prefix stands for the project folder, whatever the variable is: ${x}/src
      // becomes projectDir/src.
      dir = new File(projectDir, name.substring(name.indexOf('}') + 1));
    } else {
      // A plain name is used as given, so a relative name fails isInProject, which demands an
      // absolute path, and the dir is dropped.
      dir = new File(name);
    }
    if (!isInProject(dir)) {
      return null;
    }
    // Both sides are made absolute and normalised so that .. segments don't skew the result. With
    // project /p, the folder /p/src/main yields src/main/, and /p itself yields an empty string.
    String relative = projectDir.getAbsoluteFile().toPath().normalize().relativize(dir.getAbsoluteFile().toPath().normalize())
        .toString().replace(File.separatorChar, '/');
    return relative.isEmpty() ? "" : relative + "/";
  }

  private boolean isInProject(File dir) {
    // isAbsolute is checked first, so relative paths are rejected. Path.startsWith compares whole
    // elements, so /p/app2 is not inside /p/app.
    return dir.isAbsolute() && dir.toPath().normalize().startsWith(projectDir.getAbsoluteFile().toPath().normalize());
  }

  private static String[] values(XMLElement dir, String childName) {
    List<String> values = new ArrayList<String>();
    for (XMLElement child : XmlUtil.getChildElements(dir, childName)) {
      String value = XmlUtil.getAttribute(child, "name");
      if (value != null) {
        values.add(value.replace('\\', '/'));
      }
    }
    return values.toArray(new String[values.size()]);
  }

  private static XMLElement parse(Source source, String name) throws ConfigurationError {
    try (InputStream in = source.getInputStream()) {
      return XmlUtil.parse(in);
    } catch (IOException | XMLParseException e) {
      // An IOException from opening or reading and an XMLParseException both become one
      // ConfigurationError that names the file; try-with-resources closes the stream either way.
      throw new ConfigurationError("Error parsing " + name + ": " + e.getMessage(), e);
    }
  }
}
