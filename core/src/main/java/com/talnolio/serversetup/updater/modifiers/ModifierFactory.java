package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ContainerInfo;

/**
 * Picks where each server kind takes the agent's JVM arguments.
 */
public class ModifierFactory {

  private static final ModifierFactory INSTANCE = new ModifierFactory();

  public static ModifierFactory getInstance() {
    return INSTANCE;
  }

  /**
   * The modifier for the container's kind, or null when that kind is not supported.
   */
  public AbstractModifier make(ContainerInfo info) {
    switch (info.getType()) {
    case TOMCAT:
      // catalina.sh and catalina.bat read setenv.sh / setenv.bat when present
      return new ScriptModifier("CATALINA_OPTS", "bin/catalina.sh", "bin/setenv.sh", "bin/catalina.bat", "bin/setenv.bat");
    case JBOSS:
      return new ScriptModifier("JAVA_OPTS", "bin/run.sh", "bin/run.conf", "bin/run.bat", "bin/run.conf.bat");
    case WILDFLY:
      return new ScriptModifier("JAVA_OPTS", "bin/standalone.sh", "bin/standalone.conf", "bin/standalone.bat", "bin/standalone.conf.bat");
    case WEBLOGIC:
      // startWebLogic reads the domain's setDomainEnv, which sets JAVA_OPTIONS
      return new ScriptModifier("JAVA_OPTIONS", "bin/setDomainEnv.sh", "bin/setDomainEnv.sh", "bin/setDomainEnv.cmd",
          "bin/setDomainEnv.cmd");
    case JETTY:
      return new JettyModifier();
    case GLASSFISH:
      return new GlassFishModifier();
    case WEBSPHERE:
      return new WebSphereModifier();
    case LIBERTY:
      return new LibertyModifier();
    default:
      return null;
    }
  }

}
