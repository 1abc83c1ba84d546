package org.zeroturnaround.eclipse.config.components;

import org.eclipse.ui.IPartListener2;

/**
 * A part listener that ignores every event; subclasses override the ones they need.
 */
public class PartLifecycleAdapter implements IPartListener2 {
}
