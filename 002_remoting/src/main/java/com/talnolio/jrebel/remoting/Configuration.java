package com.talnolio.jrebel.remoting;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.io.Source;
import com.talnolio.jrebel.remoting.pattern.AntPathMatcher;

/**
 * What a project sends and where: the module id from rebel-remote.xml and the classpath and web
 * folders of rebel.xml with their include/exclude patterns. Built by ConfigurationBuilder.
 */
public class Configuration {

  /** A project folder (relative, ending in '/') mapped to the server's classpath or web root. */
  public static class Dir {
    private static final AntPathMatcher MATCHER = new AntPathMatcher();

    final String dirPath;
    /** Null for a classpath folder; the web path prefix (ending in '/') otherwise. */
    final String target;
    private final String[] includes;
    private final String[] excludes;

    public Dir(String dirPath, String target, String[] includes, String[] excludes) {
      this.dirPath = dirPath;
      this.target = target;
      this.includes = includes;
      this.excludes = excludes;
    }

    /** Excludes win over includes; with no includes every path not excluded matches. */
    boolean matches(String path) {
      for (String exclude : excludes) {
        if (MATCHER.match(exclude, path)) {
          return false;
        }
      }
      for (String include : includes) {
        if (MATCHER.match(include, path)) {
          return true;
        }
      }
      return includes.length == 0;
    }

    @Override
    public String toString() {
      return (target == null ? "classpath " : "web " + target + " ") + dirPath;
    }
  }

  private final String id;
  private final File projectDir;
  private final List<Dir> classpath = new ArrayList<Dir>();
  private final List<Dir> web = new ArrayList<Dir>();

  public Configuration(String id, File projectDir) {
    this.id = id;
    this.projectDir = projectDir;
  }

  public void addDir(Dir dir) {
    (dir.target == null ? classpath : web).add(dir);
  }

  /** The module id the server knows the project by. */
  public String getId() {
    return id;
  }

  public File getProjectDir() {
    return projectDir;
  }

  /** The local folders whose files are sent. */
  public List<File> getDirectories() {
    List<File> dirs = new ArrayList<File>();
    for (Dir dir : all()) {
      dirs.add(new File(projectDir, dir.dirPath));
    }
    return dirs;
  }

  /**
   * The remote place of a local file, or null when no folder of rebel.xml takes it. Classpath
   * folders come first, and web folders skip files under a classpath folder.
   */
  public RebelFile getRebelFile(Source source) {
    String path = source.getPath();
    for (Dir dir : all()) {
      if (path.startsWith(dir.dirPath) && (dir.target == null || !underClasspath(path))) {
        String relative = path.substring(dir.dirPath.length());
        if (dir.matches(relative)) {
          String remotePath = dir.target == null ? relative : (dir.target + relative).substring(1);
          return new RebelFile(source, remotePath, dir.target == null ? RebelFile.CLASSPATH : RebelFile.WEB);
        }
      }
    }
    return null;
  }

  /** Whether a path of the server's listing belongs to what this project sends. */
  public boolean isManaged(String remotePath, String resourceType) {
    for (Dir dir : RebelFile.CLASSPATH.equals(resourceType) ? classpath : web) {
      String webPath = "/" + remotePath;
      if (dir.target == null ? dir.matches(remotePath) : webPath.startsWith(dir.target) && dir.matches(webPath.substring(dir.target.length()))) {
        return true;
      }
    }
    return false;
  }

  private boolean underClasspath(String path) {
    for (Dir dir : classpath) {
      if (path.startsWith(dir.dirPath)) {
        return true;
      }
    }
    return false;
  }

  private List<Dir> all() {
    List<Dir> all = new ArrayList<Dir>(classpath);
    all.addAll(web);
    return all;
  }

  @Override
  public String toString() {
    return "Configuration{id: " + id + ", dirs: " + all() + "}";
  }
}
