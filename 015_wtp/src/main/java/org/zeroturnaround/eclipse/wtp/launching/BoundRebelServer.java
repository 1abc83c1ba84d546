/*
 * Binds one server, or server working copy, to its adaptor. Setting the flag and adjusting
 * automatic publishing both happen on the same working copy, which is then saved once.
 */
package org.zeroturnaround.eclipse.wtp.launching;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.core.IServerWorkingCopy;
import org.zeroturnaround.eclipse.launching.BoundRebelLaunchable;

public class BoundRebelServer extends BoundRebelLaunchable<IServer, IServerWorkingCopy> {

  public BoundRebelServer(IServer server, IRebelServer adaptor) {
    super(server, adaptor);
  }

  public void setJRebelEnabled(boolean enable) throws CoreException {
    setJRebelEnabled(enable, null);
  }

  /**
   * With a listener, the built-in notification is suppressed. The listener is called only after
   * the save, and only if publishing was changed.
   */
  public void setJRebelEnabled(boolean enable, PublishingUpdateListener publishingListener) throws CoreException {
    // Get the working copy and set the flag inside it.
    IServerWorkingCopy workingCopy = getWorkingCopy();
    setJRebelEnabled(workingCopy, enable);

    // Runs after the flag is set so both edits share the one working copy that is saved below.
    boolean changedPublishingSettings = AutomaticPublishing.updateAutomaticPublishingSetting(workingCopy, enable, publishingListener == null);

    saveWorkingCopy(workingCopy);

    if (publishingListener != null && changedPublishingSettings) {
      publishingListener.onPublishingUpdate(workingCopy.getName());
    }
    
  }

  @Override
  public IServerWorkingCopy getWorkingCopy() {
    // When the bound object is already a working copy, it is reused so the edits land in the
    // caller's copy instead of a fresh one.
    if (launchable instanceof IServerWorkingCopy) {
      return (IServerWorkingCopy) launchable;
    }
    return ((IServer) launchable).createWorkingCopy();
  }

  @Override
  public IServer saveWorkingCopy(IServerWorkingCopy workingCopy) throws CoreException {
    // A clean working copy is not saved, and its original is returned unchanged.
    if (!workingCopy.isDirty()) {
      return workingCopy.getOriginal();
    }
    return workingCopy.save(true, new NullProgressMonitor());
  }

  public static interface PublishingUpdateListener {

    void onPublishingUpdate(String serverName);

  }

}
