package org.zeroturnaround.jrebel.client.xmlgen;

/**
 * A build tool that can write a project's rebel.xml itself.
 */
public enum BuildTool {
  MAVEN, GRADLE
}
