/*
 * Stand-in for WTP's internal Server (org.eclipse.wst.server.core): a saved server. Its launch
 * configuration is a JDT local Java application whose main class is the stand-in's
 * StandInServerMain, so starting the server runs a real JVM with the configuration's VM arguments.
 */
package org.eclipse.wst.server.core.internal;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.wst.common.componentcore.ComponentCore;
import org.eclipse.wst.common.componentcore.resources.IVirtualComponent;
import org.eclipse.wst.common.componentcore.resources.IVirtualReference;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IRuntime;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerType;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.eclipse.wst.server.core.ServerCore;
import org.eclipse.wst.server.core.ServerUtil;
import org.osgi.framework.FrameworkUtil;

public class Server extends Base implements IServer {

  public static final String ATTR_TYPE = "server-type";
  public static final String ATTR_RUNTIME_LOCATION = "runtime-location";
  /** Names of the projects whose modules are added to the server. */
  public static final String ATTR_MODULES = "modules";
  /** Attribute of the launch configuration that names its server. */
  public static final String ATTR_SERVER_ID = "server-id";

  Server(Map<String, Object> map) {
    this.map = map;
  }

  @Override
  public boolean isWorkingCopy() {
    return false;
  }

  @Override
  public <T> T getAdapter(Class<T> adapter) {
    return Platform.getAdapterManager().getAdapter(this, adapter);
  }

  @Override
  @SuppressWarnings("rawtypes")
  public Object loadAdapter(Class adapter, IProgressMonitor monitor) {
    return adapter.isInstance(this) ? this : Platform.getAdapterManager().loadAdapter(this, adapter.getName());
  }

  @Override
  public IRuntime getRuntime() {
    String location = getAttribute(ATTR_RUNTIME_LOCATION, (String) null);
    ServerType type = (ServerType) getServerType();
    return new Runtime(location == null ? null : new Path(location), type == null ? null : type.getRuntimeTypeId());
  }

  @Override
  public IServerType getServerType() {
    return ServerCore.findServerType(getAttribute(ATTR_TYPE, ""));
  }

  @Override
  public IServerWorkingCopy createWorkingCopy() {
    return new ServerWorkingCopy(this, map);
  }

  @Override
  public IModule[] getModules() {
    List<IModule> modules = new ArrayList<>();
    for (String name : getAttribute(ATTR_MODULES, List.of())) {
      modules.addAll(List.of(ServerUtil.getModules(ResourcesPlugin.getWorkspace().getRoot().getProject(name))));
    }
    return modules.toArray(new IModule[0]);
  }

  @Override
  public IModule[] getChildModules(IModule[] module, IProgressMonitor monitor) {
    List<IModule> children = new ArrayList<>();
    IVirtualComponent component = module.length == 0 ? null : ComponentCore.createComponent(module[module.length - 1].getProject());
    if (component != null) {
      for (IVirtualReference reference : component.getReferences()) {
        children.addAll(List.of(ServerUtil.getModules(reference.getReferencedComponent().getProject())));
      }
    }
    return children.toArray(new IModule[0]);
  }

  @Override
  public ILaunchConfiguration getLaunchConfiguration(boolean create, IProgressMonitor monitor) throws CoreException {
    ServerType type = (ServerType) getServerType();
    if (type == null) {
      return null;
    }
    ILaunchConfigurationType launchType = type.getLaunchConfigurationType();
    ILaunchManager manager = DebugPlugin.getDefault().getLaunchManager();
    for (ILaunchConfiguration config : manager.getLaunchConfigurations(launchType)) {
      if (getId().equals(config.getAttribute(ATTR_SERVER_ID, (String) null))) {
        return config;
      }
    }
    if (!create) {
      return null;
    }
    String name = manager.generateLaunchConfigurationName(getName().replaceAll("[\\\\/:*?\"<>|@&]", "_"));
    ILaunchConfigurationWorkingCopy config = launchType.newInstance(null, name);
    config.setAttribute(ATTR_SERVER_ID, getId());
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, StandInServerMain.class.getName());
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "start");
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, type.getVMArguments(getRuntime().getLocation()));
    IRuntimeClasspathEntry main = JavaRuntime.newArchiveRuntimeClasspathEntry(launcherFolder());
    main.setClasspathProperty(IRuntimeClasspathEntry.USER_CLASSES);
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_DEFAULT_CLASSPATH, false);
    config.setAttribute(IJavaLaunchConfigurationConstants.ATTR_CLASSPATH, List.of(main.getMemento()));
    return config.doSave();
  }

  /** The folder that holds StandInServerMain.class for the launched JVM, made on first use. */
  private static IPath launcherFolder() throws CoreException {
    IPath folder = Platform.getStateLocation(FrameworkUtil.getBundle(Server.class)).append("launcher");
    File target = folder.append(StandInServerMain.class.getName().replace('.', '/') + ".class").toFile();
    if (!target.isFile()) {
      target.getParentFile().mkdirs();
      try (InputStream in = StandInServerMain.class.getResourceAsStream("StandInServerMain.class")) {
        Files.copy(in, target.toPath());
      } catch (IOException e) {
        throw new CoreException(Status.error("Cannot write the server launcher to " + target, e));
      }
    }
    return folder;
  }

  @Override
  public int getServerState() {
    // Only STATE_STARTED or STATE_STOPPED is ever reported, depending on whether a launch of this
    // server's configuration is still running. Unlike WTP, this stub never reports STATE_STARTING,
    // STATE_STOPPING or STATE_UNKNOWN.
    return launches().isEmpty() ? STATE_STOPPED : STATE_STARTED;
  }

  @Override
  public void start(String launchMode, IProgressMonitor monitor) throws CoreException {
    launcherFolder();
    getLaunchConfiguration(true, monitor).launch(launchMode, monitor);
  }

  @Override
  public void stop(boolean force) {
    // force is ignored, and every running launch is terminated at once. In WTP, false asks the
    // server to shut down gracefully and true kills it.
    for (ILaunch launch : launches()) {
      try {
        launch.terminate();
      } catch (DebugException e) {
        Platform.getLog(Server.class).error("Cannot stop " + getName(), e);
      }
    }
  }

  /** The running launches of this server's launch configuration. */
  private List<ILaunch> launches() {
    List<ILaunch> result = new ArrayList<>();
    for (ILaunch launch : DebugPlugin.getDefault().getLaunchManager().getLaunches()) {
      try {
        ILaunchConfiguration config = launch.getLaunchConfiguration();
        if (!launch.isTerminated() && config != null && getId().equals(config.getAttribute(ATTR_SERVER_ID, (String) null))) {
          result.add(launch);
        }
      } catch (CoreException e) {
        // configuration deleted meanwhile: not this server's
      }
    }
    return result;
  }

  @Override
  public void delete() throws CoreException {
    ILaunchConfiguration config = getLaunchConfiguration(false, null);
    if (config != null) {
      config.delete();
    }
    ResourceManager.remove(this);
  }
}
