/*
 * Gives access to WTP server attributes and module trees across WTP versions. The attribute
 * getters and setters look up public IServerAttributes or IServerWorkingCopy methods by reflection
 * and cache each Method in a static field. When a lookup finds no such method, a shared static
 * flag switches the getters and setters to the internal Server and ServerWorkingCopy classes
 * instead. hasJRebelModules and hasJavaModules walk a server's module tree one level at a time
 * through getChildModules. inspectserver and its helpers only log a server's attributes, internal
 * map and modules.
 */
package org.zeroturnaround.eclipse.wtp.config.servers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerAttributes;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.internal.Base;
import org.eclipse.wst.server.core.internal.Server;
import org.eclipse.wst.server.core.internal.ServerWorkingCopy;
import org.zeroturnaround.eclipse.nature.ProjectHelper;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The idea of this class is to contain helper methods for sake of compatibility between different versions of WTP.
 */
public class ServerHelper {
  private static final Log log = Log.getInstance(ServerHelper.class);

  /**
   * Set by any of the reflective lookups and never reset in this class. After one lookup fails,
   * every getter and setter uses the internal classes, even those whose own public method was
   * found.
   */
  private static boolean noPublicAPIForGetSetAttribute = false;

  /**
   * These cached Methods stay null until a lookup succeeds, so the lookup is tried again on each
   * call while they are null.
   */
  private static Method getAttributeInt;
  private static Method setAttributeInt;

  private static Method getAttributeString;
  private static Method setAttributeString;

  private static Method getAttributeMap;

  /** @return true if server serves any module with JRebel enabled */
  public static boolean hasJRebelModules(IServer server) {
    return anyJRebelModules(server.getModules(), server);
  }

  private static boolean anyJRebelModules(IModule[] modules, IServer server) {
    // The recursion stops here: an empty level has no children, so the walk ends when the tree is
    // exhausted without a match.
    if (modules == null || modules.length == 0) {
      return false;
    }

    // The whole level is checked before any children are fetched, so a JRebel module near the top
    // is found without asking WTP for deeper levels.
    for (IModule module : modules) {
      if (ProjectHelper.isJRebelProject(module.getProject())) {
        return true;
      }
    }

    // The search goes level by level: the children of every module of this level.
    return anyJRebelModules(getChildModules(modules, server), server);
  }

  /** @return true if server serves any java module */
  public static boolean hasJavaModules(IServer server) {
    return anyJavaModules(server.getModules(), server);
  }

  private static boolean anyJavaModules(IModule[] modules, IServer server) {
    if (modules == null || modules.length == 0) {
      return false;
    }
    
    for (IModule module : modules) {
      if (ProjectHelper.isJavaProject(module.getProject())) {
        return true;
      }
    }

    // The walk matches anyJRebelModules, but tests for a Java project instead. It also returns at
    // the first match.
    return anyJavaModules(getChildModules(modules, server), server);
  }

  /**
   * WTP takes a module path (a module and its parents) and gives the children of its last module.
   */
  private static IModule[] getChildModules(IModule[] modules, IServer server) {
    // Children of every module on this level are merged into one array, which becomes the next
    // level of the search.
    List<IModule> children = new ArrayList<IModule>();
    for (IModule module : modules) {
      // Each module is passed as a one-element path, so WTP looks up its children as if it were a
      // top-level module.
      children.addAll(Arrays.asList(server.getChildModules(new IModule[] { module }, new NullProgressMonitor())));
    }
    return children.toArray(new IModule[children.size()]);
  }

  public static int getAttribute(IServerAttributes attrs, String name, int defaultValue) {
    if (getAttributeInt == null) {
      try {
        getAttributeInt = IServerAttributes.class.getDeclaredMethod("getAttribute", new Class[] { String.class, int.class });
      } catch (SecurityException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        // no public api for this in the running WTP, fall back to internal classes
        noPublicAPIForGetSetAttribute = true;
      }
    }

    // Objects that are neither internal class give -1, not defaultValue.
    if (noPublicAPIForGetSetAttribute) {
      if (attrs instanceof ServerWorkingCopy) {
        return ((ServerWorkingCopy) attrs).getAttribute(name, defaultValue);
      }
      if (attrs instanceof Server) {
        return ((Server) attrs).getAttribute(name, defaultValue);
      }
      return -1;
    }

    try {
      // The returned Integer is unboxed. Any failure in the call is logged and turns into -1.
      return (Integer)getAttributeInt.invoke(attrs, name, defaultValue);
    } catch (Exception e1) {
      log.error(e1);
      return -1;
    }
  }
  
  /**
   * Returns the first non-null value from the list of attribute names. In case no value was found the default value will be used.
   * The names will be checked from first to last. The first one translated to non-null value will be returned.
   */
  public static String getFirstAttribute(IServerAttributes attrs, String defaultValue, String ... names) {
    // Example: with names "a", "b" and a null default, an unset "a" yields null, so "b" is read
    // next, and its value is returned if non-null.
    for (int i = 0; i < names.length; i++) {
      String val = getAttribute(attrs, names[i], defaultValue);
      if (val != null) {
        return val;
      }
    }

    return defaultValue;
  }

  public static String getAttribute(IServerAttributes attrs, String name, String defaultValue) {
    if (getAttributeString == null) {
      try {
        getAttributeString = IServerAttributes.class.getDeclaredMethod("getAttribute", new Class[] { String.class, String.class });
      } catch (SecurityException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        // no public api for this in the running WTP, fall back to internal classes
        noPublicAPIForGetSetAttribute = true;
      }
    }

    // Objects of any other type give null here, not defaultValue.
    if (noPublicAPIForGetSetAttribute) {
      if (attrs instanceof ServerWorkingCopy) {
        return ((ServerWorkingCopy) attrs).getAttribute(name, defaultValue);
      }
      if (attrs instanceof Server) {
        return ((Server) attrs).getAttribute(name, defaultValue);
      }
      return null;
    }

    try {
      // A failed reflective call is logged and yields null rather than throwing.
      return (String) getAttributeString.invoke(attrs, name, defaultValue);
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  public static Map<String, String> getAttribute(IServerAttributes attrs, String name, Map<String, String> defaultValue) {
    // Logs the arguments and the fallback flag, so a trace shows which path the read took.
    log.trace("getAttribute. attrs: " + attrs + " name: " + name + " defaultValue: " + defaultValue + " noPublicAPIForGetSetAttribute: " + noPublicAPIForGetSetAttribute);
    if (getAttributeMap == null) {
      try {
        getAttributeMap = IServerAttributes.class.getDeclaredMethod("getAttribute", new Class[] { String.class, Map.class });
      } catch (SecurityException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        // no public api for this in the running WTP, fall back to internal classes
        noPublicAPIForGetSetAttribute = true;
      }
    }

    if (noPublicAPIForGetSetAttribute) {
      if (attrs instanceof ServerWorkingCopy) {
        return ((ServerWorkingCopy) attrs).getAttribute(name, defaultValue);
      }
      if (attrs instanceof Server) {
        return ((Server) attrs).getAttribute(name, defaultValue);
      }
      // As in the other getters, an unknown attribute holder yields null.
      return null;
    }

    try {
      return (Map<String, String>) getAttributeMap.invoke(attrs, name, defaultValue);
    } catch (Exception e) {
      log.error(e);
      return null;
    }
  }

  /**
   * Logs a fixed list of attribute names, then the internal map and the modules. Any Throwable is
   * caught and logged at info level, so inspection never breaks the caller.
   */
  public static void inspectserver(IServer server) {
    try {
      log.info("inspectserver. server: " + server);

      log.info("attrs class " + server.getClass().getName());

      inspectserverAttribute(server, "id");
      inspectserverAttribute(server, "id-set");
      inspectserverAttribute(server, "server-type-id");
      inspectserverAttribute(server, "hostname");
      inspectserverAttribute(server, "start-timeout");
      inspectserverAttribute(server, "stop-timeout");
      inspectserverAttribute(server, "name");
      inspectserverAttribute(server, "profile-dir");
      inspectserverAttribute(server, "profile-name");
      inspectserverAttribute(server, "cell-name");
      inspectserverAttribute(server, "node-name");
      inspectserverAttribute(server, "server-name");
      inspectserverAttribute(server, "serverName");
      inspectserverAttribute(server, "SERVER_NAME");
      inspectserverAttribute(server, "server-location");
      inspectserverAttribute(server, "DOMAIN_DIRECTORY");

      inspectAttributesMap(server);

      inspectModules(server.getModules());

      // The blank lines separate one server's dump from the next in the log.
      log.info("");
      log.info("");
      log.info("");
    } catch (Throwable t) {
      log.info("Failed to inspect server - " + t.toString());
    }
  }

  @SuppressWarnings("unchecked")
  private static void inspectAttributesMap(IServer server) {
    // Reads the private field named "map" from Server's direct superclass, forcing access with
    // setAttribute; errors while reading are ignored.
    Field[] fields = Server.class.getSuperclass().getDeclaredFields();
    log.info("get data from Server superclass");
    
    for (Field field : fields) {
      if (field.getName().equals("map")) {
        field.setAccessible(true);
        try {
          Map<String, String> value = (Map<String, String>)field.get(server);
          
          log.info("map value " + value.toString());
        } catch (Exception e) {
          
        }
      }
    }
  }

  private static void inspectModules(IModule[] modules) {
    // A null module array logs nothing.
    if (modules == null) {
      return;
    }
    
    log.info("modules length " + modules.length);
    
    for (IModule mod : modules) {
      log.info("module " + mod);
    }
  }

  @SuppressWarnings("unchecked")
  private static void inspectserverAttribute(IServer attrs, String name) {
    Object val = null;
    // Only Base instances are inspected; other servers produce no output.
    if (attrs instanceof Base) {
      Base base = (Base) attrs;
      Map<String, String> map = base.getAttribute(name, (Map<String, String>) null);
      if (map != null) {
        val = map;
      }

      List<String> list = base.getAttribute(name, (List<String>) null);
      if (list != null) {
        val = list;
      }
      // The default is a sentinel: if the same value comes back, the attribute is taken as not
      // holding an int. The string read below uses the same text for the same reason.
      int ret = base.getAttribute(name, -123777);
      if (ret != -123777) {
        val = ret;
      }

      // Each later read that yields a value overwrites val, so a String result wins over an int,
      // which wins over a list, which wins over a map.
      String retString = base.getAttribute(name, "-123777");
      if (!"-123777".equals(retString)) {
        val = retString;
      }

      // Logs only when the attribute is marked set or one of the typed reads found a value.
      if (base.isAttributeSet(name) || val != null) {
        log.trace("inspectserverAttribute. name: " + name + " isSet: " + base.isAttributeSet(name) + " val: " + val);
      }
    }
  }

  public static void setAttribute(IServerWorkingCopy workingCopy, String name, int value) {
    if (setAttributeInt == null) {
      try {
        setAttributeInt = IServerWorkingCopy.class.getDeclaredMethod("setAttribute", new Class[] { String.class, int.class });
      } catch (SecurityException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        // no public api for this in the running WTP, fall back to internal classes
        noPublicAPIForGetSetAttribute = true;
      }
    }

    // A working copy that is not a ServerWorkingCopy is left unchanged with no log entry.
    if (noPublicAPIForGetSetAttribute) {
      if (workingCopy instanceof ServerWorkingCopy) {
        ((ServerWorkingCopy) workingCopy).setAttribute(name, value);
      }
    }
    else {
      try {
        // A failed reflective call is logged, not thrown, so callers cannot tell whether the value
        // was stored.
        setAttributeInt.invoke(workingCopy, name, value);
      } catch (Exception e1) {
        log.error(e1);
      }
    }

  }

  /**
   * Removes the attribute by substituting it by <code>null</code>
   */
  public static void removeAttribute(IServerWorkingCopy workingCopy, String name) {
    if (setAttributeString == null) {
      try {
        // Removal reuses the setAttribute(String, String) overload and writes null through it.
        setAttributeString = IServerWorkingCopy.class.getDeclaredMethod("setAttribute", new Class[] { String.class, String.class });
      } catch (SecurityException e) {
        log.error(e);
      } catch (NoSuchMethodException e) {
        // no public api for this in the running WTP, fall back to internal classes
        noPublicAPIForGetSetAttribute = true;
      }
    }

    if (noPublicAPIForGetSetAttribute) {
      if (workingCopy instanceof ServerWorkingCopy) {
        ((ServerWorkingCopy) workingCopy).setAttribute(name, (String) null);
      }
    } else {
      try {
        setAttributeString.invoke(workingCopy, name, null);
      } catch (Exception e) {
        log.error(e);
      }
    }
  }
}
