/*
 * A message console with three output streams, plain, red for errors and green for success, that
 * all write into the same console. The two colors are allocated on the default display in the
 * constructor and freed after the console itself in dispose; the fixed type string lets JrConsole
 * find an instance that is already registered.
 */
package org.zeroturnaround.eclipse.remoting.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.zeroturnaround.eclipse.jrebel.remoting.RemotingPlugin;

public class JrConsoleImpl extends MessageConsole {

  private static final String CONSOLE_NAME = "JRebel Remoting";

  /**
   * Compared with IConsole.getType() when looking for an already registered console, so it must
   * stay equal to the value passed to setType.
   */
  public static final String CONSOLE_TYPE = "JRebelRemoting";
  private MessageConsoleStream outStream;
  private MessageConsoleStream errorStream;
  private MessageConsoleStream greenStream;
  private Color errorColor;
  private Color greenColor;

  public JrConsoleImpl(ImageDescriptor imageDescriptor) {
    super(CONSOLE_NAME, RemotingPlugin.getImageDescriptor("/icons/zt-cloud-icon.png"), true);
    setType(CONSOLE_TYPE);
    outStream = newMessageStream();
    errorStream = newMessageStream();
    errorColor = new Color(Display.getDefault(), new RGB(255, 0, 0));
    errorStream.setColor(errorColor);
    greenStream = newMessageStream();
    greenColor = new Color(Display.getDefault(), new RGB(0, 192, 0));
    greenStream.setColor(greenColor);
  }

  public MessageConsoleStream getOutStream() {
    return outStream;
  }

  public MessageConsoleStream getErrorStream() {
    return errorStream;
  }

  public MessageConsoleStream getGreenStream() {
    return greenStream;
  }

  protected void dispose() {
    super.dispose();
    errorColor.dispose();
    greenColor.dispose();
  }

}
