package org.zeroturnaround.eclipse.preferences;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.commands.Command;
import org.eclipse.core.commands.ParameterizedCommand;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.handlers.IHandlerService;
import org.zeroturnaround.eclipse.RebelLog;

/**
 * Opens the Configuration Centre from bundles that cannot depend on it: it runs the command that
 * the Configuration Centre's bundle handles. Call on the UI thread.
 */
public class JRebelConfigCenterProxy {

  private static final RebelLog log = RebelLog.getInstance(JRebelConfigCenterProxy.class);

  public static final String COMMAND_ID = "org.zeroturnaround.eclipse.config.commands.openConfigCenter";
  /**
   * Optional parameter of the command: when given, the Remote servers page opens, and the value
   * ("true" or "false") says whether its add-server dialog opens too.
   */
  public static final String PARAM_REMOTE_SERVERS_DIALOG = "remoteServersDialog";

  public static void openConfigCenter() {
    execute(Collections.<String, String> emptyMap());
  }

  public static void openConfigCenterRemoteServersPage(boolean openDialogAutomatically) {
    execute(Collections.singletonMap(PARAM_REMOTE_SERVERS_DIALOG, Boolean.toString(openDialogAutomatically)));
  }

  private static void execute(Map<String, String> parameters) {
    try {
      Command command = PlatformUI.getWorkbench().getService(ICommandService.class).getCommand(COMMAND_ID);
      ParameterizedCommand call = ParameterizedCommand.generateCommand(command, parameters);
      PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand(call, null);
    } catch (Exception e) {
      log.error("Could not open the Configuration Centre", e);
    }
  }

}
