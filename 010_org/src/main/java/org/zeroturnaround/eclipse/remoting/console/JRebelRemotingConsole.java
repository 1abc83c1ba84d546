/*
 * An IOConsole that only passes its display name and icon to the superclass and adds no behaviour.
 */
package org.zeroturnaround.eclipse.remoting.console;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.console.IOConsole;

public class JRebelRemotingConsole extends IOConsole {
  public JRebelRemotingConsole(String name, ImageDescriptor imageDescriptor) {
    super(name, imageDescriptor);
  }
  
}
