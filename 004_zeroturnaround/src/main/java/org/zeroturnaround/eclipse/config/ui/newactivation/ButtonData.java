package org.zeroturnaround.eclipse.config.ui.newactivation;

/**
 * Label and enabled state of one button of the activation dialog.
 */
public class ButtonData {

  private final String label;
  private final boolean enabled;

  public ButtonData(String label, boolean enabled) {
    this.label = label;
    this.enabled = enabled;
  }

  public String getLabel() {
    return label;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
