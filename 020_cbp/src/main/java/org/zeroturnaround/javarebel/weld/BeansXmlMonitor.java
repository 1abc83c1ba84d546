package org.zeroturnaround.javarebel.weld;

import java.net.URL;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Watches the beans.xml files of one bean archive.
 */
public class BeansXmlMonitor {

  private final Map<URL, Long> resources = new ConcurrentHashMap<URL, Long>();

  /**
   * Watches url from now on (null is ignored).
   */
  public void createMonitoredResources(URL url) {
    if (url != null) {
      resources.putIfAbsent(url, lastModified(url));
    }
  }

  /**
   * Whether a watched file changed since the previous call.
   */
  public boolean isBeansXmlChangedForRescan() {
    boolean changed = false;
    for (Map.Entry<URL, Long> resource : resources.entrySet()) {
      long now = lastModified(resource.getKey());
      if (now != resource.getValue()) {
        resource.setValue(now);
        changed = true;
      }
    }
    return changed;
  }

  private static long lastModified(URL url) {
    try {
      URLConnection connection = url.openConnection();
      try {
        return connection.getLastModified();
      } finally {
        try {
          connection.getInputStream().close();
        } catch (Exception ignored) {
        }
      }
    } catch (Exception e) {
      return 0;
    }
  }

}
