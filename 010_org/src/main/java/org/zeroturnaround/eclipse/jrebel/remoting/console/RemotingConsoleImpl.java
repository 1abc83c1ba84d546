/*
 * Eclipse message console that owns three streams: plain output, red error output and green
 * output. Each stream's activate-on-write setting is read from the plugin preference store when
 * the console is built. The console also registers itself as a preference listener, so later
 * changes to "jrebel.remoting.showOnOutput" or "jrebel.remoting.showOnError" update the streams
 * while it is open. Disposing the console frees its colours and unregisters the listener.
 */
package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class RemotingConsoleImpl extends MessageConsole implements IPropertyChangeListener {

  private MessageConsoleStream outStream;
  private MessageConsoleStream errorStream;
  private MessageConsoleStream greenStream;

  /**
   * SWT colours hold native resources, so both are created in the constructor and disposed in
   * dispose().
   */
  private Color errorColor, greenColor;

  private static final String CONSOLE_NAME = "JRebel remote servers";
  public static final String CONSOLE_TYPE = "JRebelRemoting";

  public RemotingConsoleImpl() {
    super(CONSOLE_NAME, RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png"), true);
    this.setType(CONSOLE_TYPE);
    
    final IPreferenceStore preferenceStore = RemotingPlugin.getDefault().getPreferenceStore();
    
    this.outStream = this.newMessageStream();
    // The green stream below uses this same "showOnOutput" setting; only the error stream follows
    // "showOnError".
    this.outStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));
    this.errorStream = this.newMessageStream();
    this.errorColor = new Color(Display.getDefault(), new RGB(0xff, 0, 0));
    this.errorStream.setColor(this.errorColor);
    this.errorStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnError"));
    this.greenStream = this.newMessageStream();
    this.greenColor = new Color(Display.getDefault(), new RGB(0, 0xc0, 0));;
    this.greenStream.setColor(this.greenColor);
    this.greenStream.setActivateOnWrite(preferenceStore.getBoolean("jrebel.remoting.showOnOutput"));
    
    // Preference change listener
    preferenceStore.addPropertyChangeListener(this);
  }

  public MessageConsoleStream getOutStream() {
    return this.outStream;
  }

  public MessageConsoleStream getErrorStream() {
    return this.errorStream;
  }
  
  public MessageConsoleStream getGreenStream() {
    return this.greenStream;
  }
  
  @Override
  protected void dispose() {
    // The colours are freed before the superclass dispose runs. The listener is removed
    // afterwards, and that step is skipped when RemotingPlugin.getDefault() returns null.
    this.errorColor.dispose();
    this.greenColor.dispose();
    super.dispose();

    // Preference change listener
    if(RemotingPlugin.getDefault() != null) {
      RemotingPlugin.getDefault().getPreferenceStore().removePropertyChangeListener(this);
    }
  }
  
  public void propertyChange(PropertyChangeEvent event) {
    // Preference change listener
    if("jrebel.remoting.showOnOutput".equals(event.getProperty())) {
      // The event's new value is expected to be a Boolean; it is unboxed into each stream's
      // activate-on-write flag.
      this.outStream.setActivateOnWrite((Boolean) event.getNewValue());
      this.greenStream.setActivateOnWrite((Boolean) event.getNewValue());
    } else if("jrebel.remoting.showOnError".equals(event.getProperty())) {
      this.errorStream.setActivateOnWrite((Boolean) event.getNewValue());
    }
  }
}
