/*
 * Static entry points that show the JRebel configuration perspective and switch its configuration
 * view to a page. Each entry point closes the welcome intro and one kind of notification, then
 * shows the perspective, and only after that looks up the view, because the lookup searches the
 * active page of the active window. When the view is not found, no page switch happens. The
 * overview entry point also differs in which notification it closes and in when it switches the
 * page.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.zeroturnaround.eclipse.config.notifications.AbstractConfigureJRebelNotification;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigView;
import org.zeroturnaround.eclipse.notifications.LicenseExpiredNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelConfigCenter {
  private static final Log log = Log.getInstance(JRebelConfigCenter.class);

  /**
   * Selects the page for openPage; its switch has one case per constant, so a new constant needs a
   * new case.
   */
  private enum Pages {
    PAGE_STARTUP, PAGE_PROJECTS, PAGE_REMOTE_SERVERS
  };

  public static void open() {
    openOverview();
  }

  public static void openActivation() {
    closeIntroIfOpen();
    NotificationManager.closeIfOpen(LicenseExpiredNotification.class);
    openConfigPerspective();

    final JRebelConfigView configView = getConfigView();
    if (configView != null) {
      configView.openPageActivation();
    }
  }

  public static void openAdvanced() {
    closeIntroIfOpen();
    NotificationManager.closeIfOpen(LicenseExpiredNotification.class);
    openConfigPerspective();

    final JRebelConfigView configView = getConfigView();
    if (configView != null) {
      configView.openPageAdvanced();
    }
  }

  public static void openOverview() {
    closeIntroIfOpen();

    // This must be read before the perspective is shown, since showing it makes isOpen true. On a
    // first open the view is left on whatever page it shows, and only an already open center is
    // sent to the overview page.
    boolean wasOpen = isOpen();
    NotificationManager.closeIfOpen(AbstractConfigureJRebelNotification.class);
    openConfigPerspective();

    final JRebelConfigView configView = getConfigView();
    if (wasOpen && configView != null) {
      configView.openPageOverview();
    }
  }

  public static void openStartup(IWorkbenchWindow window) {
      openPage(Pages.PAGE_STARTUP, window);
  }

  public static void openProjects() {
      openPage(Pages.PAGE_PROJECTS, null);
  }

  /**
   * The flag reaches openPageRemoteServers unchanged, through openPage's cookie argument.
   */
  public static void openRemoteServers(Boolean openDialogAutomatically) {
      openPage(Pages.PAGE_REMOTE_SERVERS, null, openDialogAutomatically);
  }

  public static void openStartup() {
      openStartup(null);
  }

  private static void openPage(final Pages page, IWorkbenchWindow window) {
      openPage(page, window, null);
  }

  /**
   * The cookie is read only for PAGE_REMOTE_SERVERS and is cast to Boolean there; the other pages
   * ignore it, and their callers pass null.
   */
  private static void openPage(final Pages page, IWorkbenchWindow window, Object cookie) {
      closeIntroIfOpen();
      NotificationManager.closeIfOpen(LicenseExpiredNotification.class);
      // A null window means the active workbench window, but the view lookup below always uses the
      // active window, whichever window was passed.
      openConfigPerspective(window);

      final JRebelConfigView configView = getConfigView();
      if (configView != null) {
          switch(page) {
              case PAGE_STARTUP:
                  configView.openPageStartup();
                  break;
              case PAGE_PROJECTS:
                  configView.openPageProjects();
                  break;
              case PAGE_REMOTE_SERVERS:
                  configView.openPageRemoteServers((Boolean)cookie);
                  break;
          }
      }
  }

  /**
   * Any exception along the chain, such as a missing window, page or perspective, counts as not
   * open.
   */
  public static boolean isOpen() {
    try {
      final String perspId = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getPerspective().getId();
      return "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(perspId);
    } catch (Exception e) {
      return false;
    }
  }

  private static void closeIntroIfOpen() {
    final IIntroManager introManager = PlatformUI.getWorkbench().getIntroManager();
    IIntroPart intro = introManager.getIntro();
    if (intro != null) introManager.closeIntro(intro);
  }

  private static JRebelConfigView getConfigView() {
    final IViewPart view =
        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("org.zeroturnaround.eclipse.config.ui.JRebelConfigView");
    // Returns null when the view is not present in the active page or is of another type, and
    // callers check for this.
    if ((Object)view instanceof JRebelConfigView) return (JRebelConfigView)(Object)view;
    return null;
  }

  private static void openConfigPerspective() {
      openConfigPerspective(null);
  }

  private static void openConfigPerspective(IWorkbenchWindow window) {
    if (window == null) {
      window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    }
    try {
      PlatformUI.getWorkbench().showPerspective("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective", window);
    } catch (WorkbenchException e) {
      log.error(e);
    }
  }

  public static void closeConfigPerspective() {
    final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
    if (window != null) {
      final IWorkbenchPage page = window.getActivePage();
      if (page != null) {
        IPerspectiveDescriptor perspective =
            PlatformUI.getWorkbench().getPerspectiveRegistry()
                .findPerspectiveWithId("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective");
        // Arguments are saveParts=true, closePage=false: the user may be asked to save editors,
        // and the page itself stays open.
        page.closePerspective(perspective, true, false);
      }
    }
  }
}
