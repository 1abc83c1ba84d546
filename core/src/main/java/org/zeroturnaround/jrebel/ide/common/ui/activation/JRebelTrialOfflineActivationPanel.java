package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * The offline trial form (a pasted activation text), as the activation controller sees it.
 */
public interface JRebelTrialOfflineActivationPanel {
}
