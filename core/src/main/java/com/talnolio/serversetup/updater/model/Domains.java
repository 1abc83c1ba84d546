/*
 * Builds the list of configurable domains for a recognised server and finds each one's Java home.
 * getDomains decides for each kind which folders count as domains, namely those holding the kind's
 * configuration file, and which scripts name a Java home. detectJava then scans those files with
 * one pattern and keeps the first assigned path that JavaHomeJVM accepts. A home that belongs to
 * the whole installation is found once and given to every domain. WebLogic and Liberty try the
 * domain's own file first and fall back to a file of the installation.
 */
package com.talnolio.serversetup.updater.model;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;

public class Domains {

  /**
   * An uncommented assignment of a Java home in a shell or batch script or an env file.
   */
  private static final Pattern JAVA_HOME = Pattern.compile(
      "^[ \\t]*(?:set[ \\t]+|export[ \\t]+)?\"?(?:JAVA_HOME|JRE_HOME|AS_JAVA|SUN_JAVA_HOME|BEA_JAVA_HOME)=[\"']?([^\"'$%\\r\\n]+?)[\"']?[ \\t]*$",
      Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

  /**
   * The domains of the server, each with the Java home its scripts name. A kind that is not
   * domain-based, or a domain-based one without domains, has one domain: the installation.
   */
  public static List<Domain> getDomains(ContainerInfo info) {
    ServerDSLContext ctx = new ServerDSLContextImpl(info.getRoot());
    List<Domain> domains = new ArrayList<Domain>();
    switch (info.getType()) {
    case GLASSFISH:
      // The asenv files of both GlassFish layouts, the outer folder and the inner glassfish
      // folder, are searched in one path, so whichever one exists is used.
      Maybe<JavaVM> asJava = detectJava(ctx, "glassfish/config/asenv.conf|glassfish/config/asenv.bat|config/asenv.conf|config/asenv.bat");
      for (File dir : ctx.find("glassfish/domains/*|domains/*")) {
        // A subfolder counts as a domain only when it has config/domain.xml, so other folders
        // under domains are skipped.
        if (new File(dir, "config/domain.xml").isFile()) {
          domains.add(new Domain(info, dir, asJava));
        }
      }
      break;
    case WEBLOGIC:
      for (File dir : ctx.find("user_projects/domains/*")) {
        if (new File(dir, "config/config.xml").isFile()) {
          // This context is rooted at the domain, so the path is relative to it. When setDomainEnv
          // names no valid home, commEnv under any top-level folder of the installation is
          // searched instead.
          Maybe<JavaVM> java = detectJava(new ServerDSLContextImpl(dir), "bin/setDomainEnv.sh|bin/setDomainEnv.cmd");
          domains.add(new Domain(info, dir, java.isDefined() ? java : detectJava(ctx, "*/common/bin/commEnv.sh|*/common/bin/commEnv.cmd")));
        }
      }
      break;
    case WEBSPHERE:
      // When the java folder under the root is a valid Java home, every profile gets it.
      Maybe<JavaVM> wasJava = JavaHomeJVM.isValid(ctx.file("java").getPath()) ? Maybe.<JavaVM> some(new JavaHomeJVM(ctx.file("java"))) : Maybe.<JavaVM> none();
      for (File dir : ctx.find("profiles/*")) {
        if (new File(dir, "config/cells").isDirectory()) {
          domains.add(new Domain(info, dir, wasJava));
        }
      }
      break;
    case LIBERTY:
      for (File dir : ctx.find("usr/servers/*")) {
        if (new File(dir, "server.xml").isFile()) {
          Maybe<JavaVM> java = detectJava(new ServerDSLContextImpl(dir), "server.env");
          // The server's own server.env comes first; etc/server.env of the installation is the
          // fallback.
          domains.add(new Domain(info, dir, java.isDefined() ? java : detectJava(ctx, "etc/server.env")));
        }
      }
      break;
    case TOMCAT:
      domains.add(new Domain(info, info.getRoot(), detectJava(ctx, "bin/setenv.sh|bin/setenv.bat")));
      break;
    case JBOSS:
      domains.add(new Domain(info, info.getRoot(), detectJava(ctx, "bin/run.conf|bin/run.conf.bat")));
      break;
    case WILDFLY:
      domains.add(new Domain(info, info.getRoot(), detectJava(ctx, "bin/standalone.conf|bin/standalone.conf.bat")));
      break;
    default:
      break;
    }
    // The result is never empty. A domain-based server with no qualifying folder, or a kind with
    // no case here, gets one domain at the root with no Java home. For example, GlassFish with an
    // empty domains folder yields one Domain at its root.
    if (domains.isEmpty()) {
      domains.add(new Domain(info, info.getRoot(), Maybe.<JavaVM> none()));
    }
    return domains;
  }

  /**
   * The first existing Java home assigned in the files the path names.
   */
  private static Maybe<JavaVM> detectJava(ServerDSLContext ctx, String path) {
    for (File file : ctx.find(path)) {
      String text;
      try {
        // Folders and unreadable files are scanned as empty text, so they match nothing and the
        // loop moves on to the next file.
        text = file.isFile() ? Files.readString(file.toPath()) : "";
      } catch (IOException e) {
        text = "";
      }
      Matcher matcher = JAVA_HOME.matcher(text);
      // Every assignment in a file is tried in order until one names a valid home. For example,
      // export JAVA_HOME="/opt/jdk" captures /opt/jdk. Lines starting with '#' or 'rem' and values
      // holding $ or % do not match the pattern at all.
      while (matcher.find()) {
        if (JavaHomeJVM.isValid(matcher.group(1))) {
          return Maybe.<JavaVM> some(new JavaHomeJVM(new File(matcher.group(1))));
        }
      }
    }
    return Maybe.none();
  }

}
