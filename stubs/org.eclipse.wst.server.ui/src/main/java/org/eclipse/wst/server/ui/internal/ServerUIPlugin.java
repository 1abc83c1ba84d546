/*
 * Stand-in for WTP's ServerUIPlugin (org.eclipse.wst.server.ui, not served by any registry): the
 * bundle's activator and the entry points to the server editor and the New Server dialog.
 */
package org.eclipse.wst.server.ui.internal;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.eclipse.wst.server.core.IServer;
import org.eclipse.wst.server.ui.internal.editor.ServerEditor;
import org.eclipse.wst.server.ui.internal.editor.ServerEditorInput;
import org.osgi.framework.BundleContext;

public class ServerUIPlugin extends AbstractUIPlugin {

  public static final String PLUGIN_ID = "org.eclipse.wst.server.ui";
  private static ServerUIPlugin plugin;

  @Override
  public void start(BundleContext context) throws Exception {
    super.start(context);
    plugin = this;
  }

  @Override
  public void stop(BundleContext context) throws Exception {
    plugin = null;
    super.stop(context);
  }

  public static ServerUIPlugin getInstance() {
    return plugin;
  }

  @Override
  protected void initializeImageRegistry(ImageRegistry registry) {
    registry.put(ImageResource.IMG_SERVER, imageDescriptorFromPlugin(PLUGIN_ID, "icons/obj16/server.gif"));
  }

  /** Opens the server editor on the server in the active page, or brings its open editor up. */
  public static void editServer(IServer server) {
    try {
      PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
          .openEditor(new ServerEditorInput(server.getId()), ServerEditor.ID);
    } catch (PartInitException e) {
      getInstance().getLog().error("Cannot open the editor of " + server.getName(), e);
    }
  }

  /**
   * Opens the New Server dialog, preset to the server type serverTypeId when given (the stand-in has
   * no runtime types or versions to filter by). True when a server was defined.
   */
  public static boolean showNewServerWizard(Shell shell, String typeId, String versionId, String serverTypeId) {
    return new NewServerDialog(shell, serverTypeId).open() == Window.OK;
  }
}
