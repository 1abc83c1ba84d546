package org.zeroturnaround.eclipse.jrebel.remoting.console;

import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleFactory;
import org.eclipse.ui.console.IConsoleManager;

/**
 * The one remote servers console: found among the registered consoles or registered on first use.
 * Also opens it from the Console view's Open Console menu.
 */
public class RemotingConsoleFactory implements IConsoleFactory {

  public static synchronized RemotingConsoleImpl findOrCreateConsole() {
    IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
    for (IConsole console : manager.getConsoles()) {
      if (RemotingConsoleImpl.CONSOLE_TYPE.equals(console.getType())) {
        return (RemotingConsoleImpl) console;
      }
    }
    RemotingConsoleImpl console = new RemotingConsoleImpl();
    manager.addConsoles(new IConsole[] { console });
    return console;
  }

  public void openConsole() {
    ConsolePlugin.getDefault().getConsoleManager().showConsoleView(findOrCreateConsole());
  }
}
