/*
 * Stand-in for WTP's internal ServerWorkingCopy (org.eclipse.wst.server.core): an editable copy of a
 * server's attributes. It is also an IServer (its launch configuration is the server's, found by the
 * shared id). save copies the attributes into the server and stores the workspace's servers.
 */
package org.eclipse.wst.server.core.internal;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.wst.server.core.IModule;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;

public class ServerWorkingCopy extends Server implements IServerWorkingCopy {

  private Server original;
  private boolean dirty;
  private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

  /** A copy of the original's attributes; a null original makes a new, unsaved server. */
  ServerWorkingCopy(Server original, Map<String, Object> attributes) {
    super(new HashMap<>(attributes));
    this.original = original;
    dirty = original == null;
  }

  @Override
  public boolean isWorkingCopy() {
    return true;
  }

  @Override
  public IServerWorkingCopy createWorkingCopy() {
    return this;
  }

  @Override
  public IServer getOriginal() {
    return original;
  }

  @Override
  public boolean isDirty() {
    return dirty;
  }

  @Override
  public IServer save(boolean force, IProgressMonitor monitor) throws CoreException {
    Server saved;
    boolean added;
    synchronized (this) {
      added = original == null;
      if (added) {
        original = new Server(new HashMap<>(map));
      } else {
        original.map = new HashMap<>(map);
      }
      saved = original;
      dirty = false;
    }
    ResourceManager.saved(saved, added);
    return saved;
  }

  /** Drops unsaved changes: takes the original's attributes again and tells the listeners. */
  public void revert() {
    if (original != null) {
      map = new HashMap<>(original.map);
      dirty = false;
      listeners.firePropertyChange(null, null, null);
    }
  }

  @Override
  public void setName(String name) {
    set("name", name);
  }

  @Override
  public void setAttribute(String attributeName, int value) {
    set(attributeName, Integer.toString(value));
  }

  @Override
  public void setAttribute(String attributeName, boolean value) {
    set(attributeName, Boolean.toString(value));
  }

  @Override
  public void setAttribute(String attributeName, String value) {
    set(attributeName, value);
  }

  @Override
  public void setAttribute(String attributeName, List<String> value) {
    set(attributeName, value == null ? null : new ArrayList<>(value));
  }

  @Override
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public void setAttribute(String attributeName, Map value) {
    set(attributeName, value == null ? null : new HashMap<>(value));
  }

  @Override
  public void modifyModules(IModule[] add, IModule[] remove, IProgressMonitor monitor) {
    List<String> names = new ArrayList<>(getAttribute(ATTR_MODULES, List.of()));
    for (IModule module : remove == null ? new IModule[0] : remove) {
      names.remove(module.getProject().getName());
    }
    for (IModule module : add == null ? new IModule[0] : add) {
      if (!names.contains(module.getProject().getName())) {
        names.add(module.getProject().getName());
      }
    }
    setAttribute(ATTR_MODULES, names);
  }

  private void set(String attributeName, Object value) {
    Object old;
    synchronized (this) {
      old = map.get(attributeName);
      if (Objects.equals(old, value)) {
        return;
      }
      if (value == null) {
        map.remove(attributeName);
      } else {
        map.put(attributeName, value);
      }
      dirty = true;
    }
    listeners.firePropertyChange(attributeName, old, value);
  }

  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    listeners.addPropertyChangeListener(listener);
  }

  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    listeners.removePropertyChangeListener(listener);
  }
}
