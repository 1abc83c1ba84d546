package com.talnolio.serversetup.investigator.dsl;

/**
 * The server kinds the built-in rules recognise. A domain-based kind holds several separately
 * configured domains (GlassFish and WebLogic domains, WebSphere profiles, Liberty servers).
 */
public enum ContainerType {
  TOMCAT("Tomcat", false),
  JETTY("Jetty", false),
  JBOSS("JBoss", false),
  WILDFLY("JBoss AS / WildFly", false),
  GLASSFISH("GlassFish", true),
  WEBLOGIC("WebLogic", true),
  WEBSPHERE("WebSphere", true),
  LIBERTY("WebSphere Liberty", true);

  private final String displayName;
  private final boolean domainBased;

  ContainerType(String displayName, boolean domainBased) {
    this.displayName = displayName;
    this.domainBased = domainBased;
  }

  public boolean isDomainBased() {
    return domainBased;
  }

  public String getDisplayName() {
    return displayName;
  }

}
