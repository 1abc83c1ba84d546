package org.zeroturnaround.eclipse.config.util;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

/**
 * Reports a text field's value once typing has paused, and only when it differs from the value
 * reported before.
 */
public abstract class DelayedModifyListener implements ModifyListener {

  private static final int DELAY_MS = 700;

  private final Text text;
  private String prevValue;

  private final Runnable check = new Runnable() {
    public void run() {
      if (text.isDisposed()) {
        return;
      }
      String value = text.getText();
      if (!value.equals(prevValue)) {
        prevValue = value;
        valueChanged(value);
      }
    }
  };

  public DelayedModifyListener(Text text) {
    this.text = text;
    this.prevValue = text.getText();
  }

  /**
   * Sets the value counted as already reported.
   */
  public void setPrevValue(String prevValue) {
    this.prevValue = prevValue;
  }

  public void modifyText(ModifyEvent e) {
    // Scheduling the same runnable again moves it to the end of the new delay.
    text.getDisplay().timerExec(DELAY_MS, check);
  }

  public abstract void valueChanged(String value);

}
