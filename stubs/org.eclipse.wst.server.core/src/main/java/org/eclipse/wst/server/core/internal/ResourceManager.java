/*
 * Stand-in for WTP's internal ResourceManager (org.eclipse.wst.server.core): keeps the workspace's
 * servers in servers.xml in this bundle's state folder (workspace metadata), reads the declared
 * server types and tells lifecycle listeners of added, saved and removed servers.
 */
package org.eclipse.wst.server.core.internal;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.wst.server.core.IServerLifecycleListener;
import org.osgi.framework.FrameworkUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public final class ResourceManager {

  public static final ListenerList<IServerLifecycleListener> LISTENERS = new ListenerList<>();
  private static List<Server> servers;
  private static ServerType[] serverTypes;

  private ResourceManager() {
  }

  public static synchronized Server[] getServers() {
    return servers().toArray(new Server[0]);
  }

  public static synchronized ServerType[] getServerTypes() {
    if (serverTypes == null) {
      List<ServerType> types = new ArrayList<>();
      for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.wst.server.core.serverTypes")) {
        types.add(new ServerType(element));
      }
      serverTypes = types.toArray(new ServerType[0]);
    }
    return serverTypes.clone();
  }

  static void saved(Server server, boolean added) throws CoreException {
    synchronized (ResourceManager.class) {
      if (added) {
        servers().add(server);
      }
      store();
    }
    fire(added ? l -> l.serverAdded(server) : l -> l.serverChanged(server));
  }

  static void remove(Server server) throws CoreException {
    synchronized (ResourceManager.class) {
      if (!servers().remove(server)) {
        return;
      }
      store();
    }
    fire(l -> l.serverRemoved(server));
  }

  private static void fire(Consumer<IServerLifecycleListener> event) {
    for (IServerLifecycleListener listener : LISTENERS) {
      try {
        event.accept(listener);
      } catch (RuntimeException e) {
        Platform.getLog(ResourceManager.class).error("Server lifecycle listener failed", e);
      }
    }
  }

  private static File file() {
    return Platform.getStateLocation(FrameworkUtil.getBundle(ResourceManager.class)).append("servers.xml").toFile();
  }

  private static List<Server> servers() {
    if (servers == null) {
      servers = new ArrayList<>();
      File file = file();
      if (file.isFile()) {
        try {
          Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
          for (Element server : children(document.getDocumentElement())) {
            servers.add(new Server(read(server)));
          }
        } catch (Exception e) {
          Platform.getLog(ResourceManager.class).error("Cannot read the servers from " + file, e);
        }
      }
    }
    return servers;
  }

  /** Attributes: string as <attribute key value/>, list as <list key><item value/>..., map as <map key><entry key value/>... */
  private static Map<String, Object> read(Element server) {
    Map<String, Object> map = new HashMap<>();
    for (Element attribute : children(server)) {
      String key = attribute.getAttribute("key");
      switch (attribute.getTagName()) {
        case "list" -> map.put(key, new ArrayList<>(children(attribute).stream().map(item -> item.getAttribute("value")).toList()));
        case "map" -> {
          Map<String, String> entries = new HashMap<>();
          children(attribute).forEach(entry -> entries.put(entry.getAttribute("key"), entry.getAttribute("value")));
          map.put(key, entries);
        }
        default -> map.put(key, attribute.getAttribute("value"));
      }
    }
    return map;
  }

  private static void store() throws CoreException {
    try {
      Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
      Element root = (Element) document.appendChild(document.createElement("servers"));
      for (Server server : servers) {
        Element element = child(root, "server", null, null);
        for (Map.Entry<String, Object> attribute : new TreeMap<>(server.map).entrySet()) {
          if (attribute.getValue() instanceof List<?> list) {
            Element listElement = child(element, "list", attribute.getKey(), null);
            list.forEach(item -> child(listElement, "item", null, String.valueOf(item)));
          } else if (attribute.getValue() instanceof Map<?, ?> map) {
            Element mapElement = child(element, "map", attribute.getKey(), null);
            map.forEach((key, value) -> child(mapElement, "entry", String.valueOf(key), String.valueOf(value)));
          } else {
            child(element, "attribute", attribute.getKey(), String.valueOf(attribute.getValue()));
          }
        }
      }
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.INDENT, "yes");
      transformer.transform(new DOMSource(document), new StreamResult(file()));
    } catch (Exception e) {
      throw new CoreException(Status.error("Cannot save the servers to " + file(), e));
    }
  }

  private static Element child(Element parent, String tag, String key, String value) {
    Element element = (Element) parent.appendChild(parent.getOwnerDocument().createElement(tag));
    if (key != null) {
      element.setAttribute("key", key);
    }
    if (value != null) {
      element.setAttribute("value", value);
    }
    return element;
  }

  private static List<Element> children(Element parent) {
    List<Element> result = new ArrayList<>();
    for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node instanceof Element element) {
        result.add(element);
      }
    }
    return result;
  }
}
