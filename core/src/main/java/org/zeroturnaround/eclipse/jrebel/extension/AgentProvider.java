package org.zeroturnaround.eclipse.jrebel.extension;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.zeroturnaround.eclipse.RebelLog;
import org.zeroturnaround.eclipse.jrebel.JRebel;

/**
 * Supplies an agent jar that a bundle ships. A bundle contributes a subclass to the extension point
 * EXTENSION_POINT_ID with the attributes "class", "location" (the jar's path inside the bundle) and
 * "griffin" (true for the newer agent generation); resolvedLocation and isGriffin are filled from
 * them before getAgent is called.
 */
public abstract class AgentProvider {

  public static final String EXTENSION_POINT_ID = "org.zeroturnaround.eclipse.agentProvider";

  private static final RebelLog log = RebelLog.getInstance(AgentProvider.class);

  private static List<AgentProvider> providers;

  protected File resolvedLocation;
  protected boolean isGriffin;

  public abstract JRebel getAgent();

  public boolean isGriffin() {
    return isGriffin;
  }

  /**
   * The provider of the given generation, or null when no bundle ships one.
   */
  public static AgentProvider find(boolean griffin) {
    for (AgentProvider provider : getProviders()) {
      if (provider.isGriffin == griffin) {
        return provider;
      }
    }
    return null;
  }

  private static synchronized List<AgentProvider> getProviders() {
    if (providers == null) {
      providers = new ArrayList<AgentProvider>();
      if (Platform.isRunning()) {
        for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT_ID)) {
          try {
            AgentProvider provider = (AgentProvider) element.createExecutableExtension("class");
            provider.isGriffin = Boolean.parseBoolean(element.getAttribute("griffin"));
            provider.resolvedLocation = resolve(element.getContributor().getName(), element.getAttribute("location"));
            providers.add(provider);
          } catch (CoreException | IOException | RuntimeException e) {
            log.error("Could not read the agent provider of {}", element.getContributor().getName(), e);
          }
        }
      }
    }
    return providers;
  }

  private static File resolve(String bundleName, String location) throws IOException {
    Bundle bundle = Platform.getBundle(bundleName);
    URL entry = FileLocator.find(bundle, new Path(location), null);
    if (entry == null) {
      throw new IOException(location + " is not in bundle " + bundleName);
    }
    return new File(FileLocator.toFileURL(entry).getPath());
  }

}
