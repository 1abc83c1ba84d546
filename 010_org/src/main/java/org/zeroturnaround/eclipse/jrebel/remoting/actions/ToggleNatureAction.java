package org.zeroturnaround.eclipse.jrebel.remoting.actions;

/**
 * The project menu item that enables or disables remote server support (see
 * {@link ToggleRemotingNatureAction}).
 */
public class ToggleNatureAction extends ToggleRemotingNatureAction {
}
