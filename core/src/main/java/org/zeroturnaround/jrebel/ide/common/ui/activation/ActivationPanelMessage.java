package org.zeroturnaround.jrebel.ide.common.ui.activation;

/**
 * A message an activation panel shows: an error, progress, or success.
 */
public class ActivationPanelMessage {

  public enum Type {
    ERROR, IN_PROGRESS, SUCCESS
  }

  private final String text;
  private final Type type;

  public ActivationPanelMessage(String text, Type type) {
    this.text = text;
    this.type = type;
  }

  public String getText() {
    return text;
  }

  public Type getType() {
    return type;
  }
}
