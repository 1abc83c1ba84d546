package com.talnolio.serversetup.investigator.dsl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises one layout of one server kind: every required path must exist under the folder. The
 * version, when wanted, is the first group of a pattern found in a file of the installation.
 */
public class ServerRuleSet {

  /**
   * The layouts of the supported servers, by the start scripts, jars and folders a real
   * installation has.
   */
  public static final ServerRuleSet[] BUILT_IN = {
      new ServerRuleSet(ContainerType.TOMCAT, "RELEASE-NOTES", "Apache Tomcat Version (\\S+)",
          "bin/catalina.sh|bin/catalina.bat", "lib/catalina.jar|server/lib/catalina.jar"),
      new ServerRuleSet(ContainerType.JETTY, "VERSION.txt|VERSION.TXT", "(?i)jetty-(\\d\\S*)",
          "start.jar", "etc/jetty.xml|start.ini|start.d"),
      new ServerRuleSet(ContainerType.JBOSS, null, null, "bin/run.sh|bin/run.bat", "bin/run.jar"),
      new ServerRuleSet(ContainerType.WILDFLY, "version.txt", "(\\d+\\.\\d+\\S*)",
          "bin/standalone.sh|bin/standalone.bat", "jboss-modules.jar"),
      // GlassFish's outer folder, and the inner glassfish folder that holds its domains
      new ServerRuleSet(ContainerType.GLASSFISH, null, null, "bin/asadmin|bin/asadmin.bat",
          "glassfish/config/asenv.conf|glassfish/config/asenv.bat", "glassfish/domains"),
      new ServerRuleSet(ContainerType.GLASSFISH, null, null, "bin/asadmin|bin/asadmin.bat",
          "config/asenv.conf|config/asenv.bat", "domains"),
      new ServerRuleSet(ContainerType.WEBLOGIC, null, null, "user_projects/domains", "*/server/lib/weblogic.jar"),
      new ServerRuleSet(ContainerType.WEBSPHERE, "properties/version/WAS.product", "<version>([^<]+)</version>",
          "bin/startServer.sh|bin/startServer.bat", "properties/version/WAS.product"),
      new ServerRuleSet(ContainerType.LIBERTY, "lib/versions/WebSphereApplicationServer.properties|lib/versions/openliberty.properties",
          "productVersion=(\\S+)", "bin/server|bin/server.bat", "bin/tools/ws-server.jar|lib/ws-launch.jar") };

  private final ContainerType type;
  private final String versionFile;
  private final Pattern versionPattern;
  private final String[] requiredPaths;

  public ServerRuleSet(ContainerType type, String versionFile, String versionRegex, String... requiredPaths) {
    this.type = type;
    this.versionFile = versionFile;
    this.versionPattern = versionRegex == null ? null : Pattern.compile(versionRegex);
    this.requiredPaths = requiredPaths;
  }

  /**
   * The container at the context's root, or null when this layout is not there.
   */
  public ContainerInfo match(ServerDSLContext ctx) {
    for (String path : requiredPaths) {
      if (!ctx.exists(path)) {
        return null;
      }
    }
    String version = null;
    String text = versionFile == null ? null : ctx.read(versionFile);
    if (text != null) {
      Matcher matcher = versionPattern.matcher(text);
      version = matcher.find() ? matcher.group(1) : null;
    }
    return new ContainerInfo(type, ctx.getRoot(), version);
  }

}
