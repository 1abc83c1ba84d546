/*
 * Refreshes the remoting actions' activation state whenever a workbench perspective is activated,
 * and ignores every other perspective change.
 */
package org.zeroturnaround.eclipse.jrebel.remoting;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IPerspectiveListener;
import org.eclipse.ui.IWorkbenchPage;
import org.zeroturnaround.eclipse.jrebel.remoting.actions.ActivationStateUpdater;

public class PerspectiveListener implements IPerspectiveListener {

	public void perspectiveChanged(IWorkbenchPage page, IPerspectiveDescriptor perspective, String changeId) {}

	public void perspectiveActivated(IWorkbenchPage page, IPerspectiveDescriptor perspective) {
		ActivationStateUpdater.update();
	}
}
