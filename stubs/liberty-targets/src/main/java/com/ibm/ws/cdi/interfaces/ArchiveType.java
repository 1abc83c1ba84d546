/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * the kinds of archive.
 */
package com.ibm.ws.cdi.interfaces;

public enum ArchiveType {
  WEB_MODULE, SHARED_LIB, RUNTIME_EXTENSION
}
