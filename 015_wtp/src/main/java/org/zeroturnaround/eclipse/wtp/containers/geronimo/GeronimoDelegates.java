/*
 * Finds the Geronimo delegate for a server by reflection and wraps it, so callers can read and
 * write its VM arguments without compiling against a Geronimo plugin. The candidate classes are
 * loaded once, lazily and under the class lock, and any class that fails to load is dropped. get
 * then asks the server to adapt to each loaded class in array order and wraps the first match.
 */
package org.zeroturnaround.eclipse.wtp.containers.geronimo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServerAttributes;
import org.zeroturnaround.eclipse.RebelPlugin;

public class GeronimoDelegates {

  private static final String[] GERONIMO_DELEGATE_CLASSES = {
    "org.apache.geronimo.st.v21.core.GeronimoServerDelegate",
    "org.apache.geronimo.st.v11.core.GeronimoServerDelegate",
    "org.apache.geronimo.st.core.GeronimoServerDelegate",
    "org.apache.geronimo.st.v30.core.GeronimoServerDelegate"
  };

  /**
   * The separate flag also caches an empty result, so class loading is not retried when no
   * Geronimo class could be loaded.
   */
  private static boolean initialized = false;
  private static Class<?>[] foundDelegateClasses;

  private static synchronized Class<?>[] getDelegateClasses() {
    if (!initialized) {
      List<Class<?>> loadedClasses = new ArrayList<>();
      for (String delegateClassName : GERONIMO_DELEGATE_CLASSES) {
        try {
          Class<?> delegateClass = Class.forName(delegateClassName);
          loadedClasses.add(delegateClass);
        }
        catch (Exception e) {
          // ignore
        }
      }
      foundDelegateClasses = (Class<?>[]) loadedClasses.toArray(new Class[loadedClasses.size()]);
      initialized = true;
    }
    return foundDelegateClasses;
  }

  public static GeronimoDelegateWrapper get(IServerAttributes server) {
    for (Class<?> delegateClass : getDelegateClasses()) {
      @SuppressWarnings("rawtypes")
      Object delegate = server.loadAdapter(delegateClass, new NullProgressMonitor());
      if (delegate != null) {
        return new GeronimoDelegateWrapper(delegate);
      }
    }
    // Reached when no class loaded or the server adapts to none of them, so callers get an
    // unchecked exception, never null.
    throw new RuntimeException("Unable to find any known GeronimoServerDelegate for server: " + server);
  }

  public static class GeronimoDelegateWrapper {
    private final Object delegate;

    private final Method getVMArgs;
    private final Method setVMArgs;

    public GeronimoDelegateWrapper(Object delegate) {
      this.delegate = delegate;
      try {
        // Looked up by name on the delegate's runtime class, so any version works that has
        // getVMArgs() and setVMArgs(String); if either is missing, construction fails unchecked.
        this.getVMArgs = delegate.getClass().getMethod("getVMArgs");
        this.setVMArgs = delegate.getClass().getMethod("setVMArgs", String.class);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getVMArguments() throws CoreException {
      try {
        String value = (String) getVMArgs.invoke(delegate);
        // A null from the delegate becomes an empty string, so argument stores never start from
        // null.
        return value == null ? "" : value;
      }
      catch (Exception e) {
        throw RebelPlugin.createCoreException("Error getting Geronimo VM args", e);
      }
    }

    public void setVMArguments(String newArgs) throws CoreException {
      try {
        setVMArgs.invoke(delegate, newArgs);
      }
      catch (Exception e) {
        throw RebelPlugin.createCoreException("Error setting Geronimo VM args", e);
      }
    }
  }
}
