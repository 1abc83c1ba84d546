package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The trial registration form, as the activation controller sees it.
 */
public interface JRebelTrialOnlineActivationPanel {
}
