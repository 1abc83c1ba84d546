/*
 * Maps workspace files of one Eclipse project to remote upload targets and computes the content
 * hashes sent with each upload. A Configuration holds a list of classpath Dir entries and a list
 * of web Link entries, each Link being a target prefix plus its own Dirs. getUploadData tries the
 * classpath Dirs first and then the web Links, and returns the first match as an UploadData. The
 * deployment id is kept as an Eclipse session property on the project, so it lives only in memory,
 * while sessionId is fixed once per JVM when the class loads.
 */
package org.zeroturnaround.eclipse.remoting.pusher;

import com.talnolio.javarebel.support.resource.virtual.pattern.PathPattern;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;
import org.zeroturnaround.eclipse.remoting.console.JrConsole;

public class Configuration {

  public static QualifiedName PROP_DEPLOYMENT_ID = new QualifiedName("org.zeroturnaround.eclipse.remoting", "deploymentId");

  /**
   * Built once when the class loads, so every Configuration and every upload in this JVM sends the
   * same x-rebel-sessionId value.
   */
  public static final String sessionId = "Eclipse " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
  
  /**
   * A project-relative directory prefix plus an include/exclude pattern that is applied to the
   * path remaining after that prefix.
   */
  public static class Dir {

    public String      dirPath;

    public PathPattern pattern;

    /**
     * Rejects any path lying under one of the excluded Dirs' prefixes before normal matching. Web
     * Dirs are checked against the classpath list, so a file under a classpath directory is never
     * uploaded as a web resource, even when the classpath pattern filtered it out.
     */
    public String matchPath(String path, List<Dir> excludePaths) {
      for (Iterator it = excludePaths.iterator(); it.hasNext();) {
        Dir badDir = (Dir) it.next();
        if (path.startsWith(badDir.dirPath)) {
          return null;
        }
      }
      return matchPath(path);
    }

    /**
     * Example: with dirPath "bin/", the path "bin/com/A.class" becomes "com/A.class", and that is
     * returned only if the pattern accepts it. A path outside the prefix returns null without a
     * log line, while a pattern rejection is logged.
     */
    public String matchPath(String path) {
      if (path.startsWith(dirPath)) {
        String remotePath = path.substring(dirPath.length());
        // Drops a leading slash left behind when dirPath has no trailing slash, so that the
        // pattern always sees a relative path.
        if (remotePath.startsWith("/")) {
          remotePath = remotePath.substring(1);
        }
        if (pattern.match(remotePath)) {
          return remotePath;
        } else {
          JrConsole.debug("Filtered out " + path);
        }
      }
      return null;
    }

    public String toString() {
      return " #Dir{dirPath: " + dirPath + ",pattern: " + pattern + "} ";
    }
  }

  public static class Link {
    public String     target;

    public List<Dir> dirs = new ArrayList<Dir>();

    public String toString() {
      return " #Web{target: " + target + ",dirs: " + dirs + "} ";
    }
  }

  public String                  transactionId;
  public List<Dir>               classPath = new ArrayList<Dir>();
  public List<Link>              webPath   = new ArrayList<Link>();

  public String                  remoteID;
  public URL                     remoteURL;

  public Map<String, UploadData> syncList;

  public String                  projectRoot;

  public final IProject          project;

  public Configuration(IProject project) {
    this.project = project;
  }

  /**
   * Returns "" when the property is missing, is not a String, or cannot be read. Callers therefore
   * always get a non-null value for the header.
   */
  public String getDeploymentId() {
    try {
      Object prop = project.getSessionProperty(PROP_DEPLOYMENT_ID);
      if (!(prop instanceof String)) return "";
      return (String)prop;
    } catch (CoreException e) {
      return "";
    }
  }

  public void setDeploymentId(String id) {
    try {
      // Any CoreException is swallowed, so a failed store is only noticed later when
      // getDeploymentId returns "".
      project.setSessionProperty(PROP_DEPLOYMENT_ID, id);
    }catch(CoreException e) {
      ;
    }
  }

  /** 
   * Checks if given remote file path is well-known managed resource.
   */
  public boolean isManagedResource(String remotePath,  boolean isClasspath) {    
    // Only the Dir patterns are tested against remotePath. Directory prefixes and Link targets are
    // not part of the check.
    if (isClasspath) {
      for (Iterator it = classPath.iterator(); it.hasNext();) {
        Dir dir = (Dir) it.next();
        if (dir.pattern.match(remotePath)) {
          return true;
        }
      }
      return false;
    }
    for (Iterator it2 = webPath.iterator(); it2.hasNext();) {
      Link link = (Link) it2.next();
      for (Iterator it = link.dirs.iterator(); it.hasNext();) {
        Dir dir = (Dir) it.next();
        if(dir.pattern.match(remotePath)) {
          return true;
        }
      }
    }
    return false;
  }
  
  /**
   * Checks the classpath Dirs before the web Links and stops at the first Dir whose prefix and
   * pattern both accept the file. A file that no longer exists yields a removal record with no
   * file and no hash. Hashing failures are rethrown unchecked.
   */
  public UploadData getUploadData(IFile file) {
    String filePath = file.getProjectRelativePath().toString();
    for (Iterator it = classPath.iterator(); it.hasNext();) {
      Dir dir = (Dir) it.next();
      String remotePath = dir.matchPath(filePath);
      if (remotePath != null) {
        UploadData data = new UploadData();
        data.remotePath = remotePath;
        data.projectRelativePath = filePath;
        data.resourceType = "classpath";
        if (file.exists()) {
          data.isRemove = false;
          data.file = file;
          try {
            data.fileHash = getHash(data.file);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
        } else {
          data.isRemove = true;
        }
        return data;
      }
    }
    for (Iterator it2 = webPath.iterator(); it2.hasNext();) {
      Link link = (Link) it2.next();
      for (Iterator it = link.dirs.iterator(); it.hasNext();) {
        Dir dir = (Dir) it.next();
        String remotePath = dir.matchPath(filePath, classPath);
        if (remotePath != null) {
          UploadData data = new UploadData();
          // Link targets end in "/", as the parser ensures. Target "/" plus "index.jsp" gives
          // "/index.jsp", which the next step reduces to "index.jsp". Target "app/" gives
          // "app/index.jsp".
          data.remotePath = link.target + remotePath;
          data.projectRelativePath = filePath;
          if (data.remotePath.startsWith("/")) {
            data.remotePath = data.remotePath.substring(1);
          }
          data.resourceType = "web";
          if (file.exists()) {
            data.isRemove = false;
            data.file = file;
            try {
              data.fileHash = getHash(data.file);
            } catch (Exception e) {
              throw new RuntimeException(e);
            }
          } else {
            data.isRemove = true;
          }
          return data;
        }
      }
    }
    return null;
  }

  /**
   * Reads the whole file into memory and returns the MD5 digest as 32 lowercase hex characters.
   * The stream is closed even when reading or hashing fails.
   */
  public static String getHash(IFile file) throws IOException, CoreException, NoSuchAlgorithmException {
    InputStream in = file.getContents();
    try {
      byte[] bytes = getBytes(in);
      MessageDigest md = MessageDigest.getInstance("MD5");
      byte[] md5Raw = md.digest(bytes);
      return toHex(md5Raw);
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

  private static byte[] getBytes(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    final int N = 1024;
    byte[] buf = new byte[N];
    while (true) {
      int len = in.read(buf);
      if (len == -1) {
        break;
      }
      out.write(buf, 0, len);
    }
    return out.toByteArray();
  }

  /**
   * Gives of given byte array hexadecimal representation
   * that is padded with leading zeros if needed
   */
  public static String toHex(byte[] bytes) {
    // The signum of 1 keeps the value non-negative, but toString(16) drops leading zeros. For
    // example, bytes {0x00, 0x0f} give "f", which the loop pads to "000f".
    BigInteger bi = new BigInteger(1, bytes);
    String result = bi.toString(16);
    while (result.length() < bytes.length * 2) {
      result = "0" + result;
    }
    if (result.length() % 2 != 0) {
      return "0" + result;
    }
    return result;
  }

  /** Debugging method to display contents of classpath list and web list. */
  public String toString() {
    StringBuilder str = new StringBuilder();
    str.append("{");
    str.append("classPath: " + classPath.toString() + ", ");
    str.append("webPath: " + webPath.toString() + ", ");
    str.append("remoteID: " + remoteID + ", ");
    str.append("remoteURL: " + remoteURL);
    str.append("}");
    return str.toString();
  }

}
