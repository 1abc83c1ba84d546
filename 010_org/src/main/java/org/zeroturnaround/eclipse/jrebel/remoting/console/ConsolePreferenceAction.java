/*
 * Keeps a check-box action and one boolean preference of the plug-in's store in step both ways.
 * The constructor reads the current value and subscribes to the store. Clicking writes the check
 * state back, and any store change to the same key re-reads it. Subclasses supply only the key,
 * label and icon, and dispose must be called to unsubscribe.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

/** A console tool bar toggle bound to a boolean preference of the plug-in. */
abstract class ConsolePreferenceAction extends Action implements IPropertyChangeListener {

  private final String key;
  private final IPreferenceStore store = RemotingPlugin.getDefault().getPreferenceStore();

  ConsolePreferenceAction(String key, String text, String icon) {
    super(text, AS_CHECK_BOX);
    this.key = key;
    setToolTipText(text);
    setImageDescriptor(RemotingPlugin.getImageDescriptor(icon));
    setChecked(store.getBoolean(key));
    store.addPropertyChangeListener(this);
  }

  @Override
  public void run() {
    store.setValue(key, isChecked());
  }

  public void propertyChange(PropertyChangeEvent event) {
    // Other keys in the shared store also arrive here and are ignored.
    if (key.equals(event.getProperty())) {
      setChecked(store.getBoolean(key));
    }
  }

  public void dispose() {
    store.removePropertyChangeListener(this);
  }
}
