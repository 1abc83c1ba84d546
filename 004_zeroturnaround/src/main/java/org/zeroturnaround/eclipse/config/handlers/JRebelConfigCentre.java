/*
 * Switches the active workbench page to the JRebel config perspective and selects either the
 * activation page or the overview page of its config view, depending on the licence check result.
 * open picks the page. openActivation and openOverview both close the welcome intro, close one
 * notification type, set the perspective, then look up the view by id and call its page method if
 * the view is found. isOpen reports whether that perspective is the active one. Every workbench
 * call goes through the active window and page, and only isOpen catches exceptions from that
 * chain.
 */
package org.zeroturnaround.eclipse.config.handlers;

import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.eclipse.ui.intro.IIntroPart;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.config.notifications.AbstractConfigureJRebelNotification;
import org.zeroturnaround.eclipse.config.ui.JRebelConfigView;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.eclipse.notifications.LicenseExpiredNotification;
import org.zeroturnaround.eclipse.notifications.NotificationManager;

/**
 * Coordinates the opening of the JRebel Configuration Centre, whether it's first
 * opening or something.
 */
public class JRebelConfigCentre {

  public static void open() {
    Either<String, Integer> message = LicenseInfoHelper.checkLicense();

    // a license check result that is not a right value opens the activation page
    if(message == null || message.isRight()) {
      // A null check result is handled like a right value, so a missing result lands on the
      // overview page rather than on activation.
      openOverview(true);
    }
    else {
      openActivation();
    }
  }

  public static void openActivation() {
    closeIntroIfOpen();
    // Only the licence-expired notification is closed on this path, while openOverview closes the
    // configure-JRebel notification type instead.
    NotificationManager.closeIfOpen(LicenseExpiredNotification.class);
    // This perspective id string also appears in openOverview and isOpen, so all three must stay
    // identical or isOpen stops matching the perspective these methods set.
    IPerspectiveDescriptor descr =
        PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective");
    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(descr);
    // The view is looked up only after the perspective switch, because findView searches the page
    // in its current perspective. If the view is absent, page selection is silently skipped.
    JRebelConfigView compView = getConfigView();
    if (compView != null) {
      compView.openPageActivation();
    }
  }

  /**
   * Same steps as openActivation. Selecting the overview page always re-reads the licence, so the
   * refresh flag asks for nothing more.
   */
  public static void openOverview(boolean refresh) {
    closeIntroIfOpen();
    NotificationManager.closeIfOpen(AbstractConfigureJRebelNotification.class);
    IPerspectiveDescriptor descr =
        PlatformUI.getWorkbench().getPerspectiveRegistry().findPerspectiveWithId("org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective");
    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().setPerspective(descr);
    JRebelConfigView compView = getConfigView();
    if (compView != null) {
      compView.openPageOverview();
    }
  }

  public static boolean isOpen() {
    try {
      String perspId = PlatformUI
          .getWorkbench()
          .getActiveWorkbenchWindow()
          .getActivePage()
          .getPerspective()
          .getId();
      // Putting the constant first means a null perspective id gives false instead of throwing.
      // Any null earlier in the chain is caught below.
      return "org.zeroturnaround.eclipse.config.ui.JRebelConfigPerspective".equals(perspId);
    } catch (Exception e) {
      // Calling stuff on Active something often results in NPE
      return false;
    }
  }

  private static void closeIntroIfOpen() {
    IIntroManager intros = PlatformUI.getWorkbench().getIntroManager();
    IIntroPart intro = intros.getIntro();
    // getIntro gives null when no intro part is open, so closeIntro is called only with a real
    // part.
    if (intro != null) {
      intros.closeIntro(intro);
    }
  }
  
  private static JRebelConfigView getConfigView() {
    IViewPart view = PlatformUI
        .getWorkbench()
        .getActiveWorkbenchWindow()
        .getActivePage()
        .findView("org.zeroturnaround.eclipse.config.ui.JRebelConfigView");
    // instanceof is also false for null, so a missing view or a view of another class both give
    // null, and callers then skip the page switch.
    if (view instanceof JRebelConfigView) {
      return (JRebelConfigView) view;
    } else {
      return null;
    }
  }


}
