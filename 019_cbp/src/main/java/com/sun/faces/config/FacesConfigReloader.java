package com.sun.faces.config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.faces.context.FacesContext;
import javax.faces.event.PhaseListener;
import javax.faces.lifecycle.Lifecycle;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.sun.faces.lifecycle.JrLifecycle;

/**
 * Re-reads WEB-INF/faces-config.xml when it changed, for the LifecycleImpl that LifecycleImplCBP
 * edits: each request asks reload() first, and the work it returns runs after the request's first
 * phase. The phase listeners the file declares are then registered anew.
 */
public class FacesConfigReloader {

  static final String FACES_CONFIG = "/WEB-INF/faces-config.xml";

  /** The file's time stamp each lifecycle last saw. */
  private static final Map<JrLifecycle, Long> seen = Collections.synchronizedMap(new WeakHashMap<JrLifecycle, Long>());

  /** Until the first request, listeners come from reading the configuration at start-up. */
  private static volatile boolean initializing = true;

  private static final ThreadLocal<Boolean> reloading = new ThreadLocal<Boolean>();

  /**
   * Whether phase listeners being added now come from the configuration (so a reload replaces them).
   */
  public static boolean isInitializingOrReloading() {
    return initializing || reloading.get() != null;
  }

  /**
   * What to run once the current phase is over when the faces-config changed since the lifecycle
   * last looked, else null.
   */
  public static Runnable reload(final JrLifecycle lifecycle, FacesContext context) {
    initializing = false;
    final URL config;
    final long stamp;
    try {
      config = context.getExternalContext().getResource(FACES_CONFIG);
      if (config == null) {
        return null;
      }
      URLConnection connection = config.openConnection();
      stamp = connection.getLastModified();
      try {
        connection.getInputStream().close();
      } catch (IOException ignored) {
        // nothing was opened
      }
    } catch (Exception e) {
      return null;
    }
    Long previous = seen.put(lifecycle, stamp);
    if (previous == null || previous.longValue() == stamp) {
      return null;
    }
    return new Runnable() {
      public void run() {
        reloading.set(Boolean.TRUE);
        try {
          lifecycle.clearState();
          for (String name : readPhaseListeners(config)) {
            ((Lifecycle) lifecycle).addPhaseListener((PhaseListener) Class.forName(name, true, lifecycle.getClass().getClassLoader()).newInstance());
          }
        } catch (Exception e) {
          LoggerFactory.getLogger("Mojarra").error("Could not re-read " + config, e);
        } finally {
          reloading.remove();
        }
      }
    };
  }

  /**
   * The class names of the file's lifecycle/phase-listener elements.
   */
  static List<String> readPhaseListeners(URL config) throws Exception {
    List<String> names = new ArrayList<String>();
    InputStream in = config.openStream();
    try {
      NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("phase-listener");
      for (int i = 0; i < nodes.getLength(); i++) {
        names.add(nodes.item(i).getTextContent().trim());
      }
    } finally {
      in.close();
    }
    return names;
  }

}
