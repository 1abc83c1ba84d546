/*
 * Stand-in for WebSphere Liberty (no registry serves it), for the agent-side processors of 020:
 * a module's content as the server opened it.
 */
package com.ibm.wsspi.adaptable.module;

import java.net.URL;
import java.util.Collection;

public interface Container {

  /**
   * A view of this container, such as its annotations.
   */
  <T> T adapt(Class<T> type) throws UnableToAdaptException;

  /**
   * Where the content lies on disk (folders or jars).
   */
  Collection<URL> getURLs();

  /**
   * The paths of the entries the server saw when it opened the container, such as "a/b/C.class".
   */
  Collection<String> getEntryPaths();

}
