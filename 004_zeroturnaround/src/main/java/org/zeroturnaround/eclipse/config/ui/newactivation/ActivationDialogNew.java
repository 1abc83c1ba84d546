/*
 * Shows a JRebel license activation dialog built from a tab folder whose panels each decide the
 * labels, enabled state and actions of two shared buttons at the bottom. createDialogArea creates
 * a DialogController and the first tabs, choosing the trial panel from the current licensing
 * status. Changing tabs or swapping panels refreshes the buttons from the selected panel's
 * ButtonData, and button presses go to that panel. setLicensingStatus stores each new status and
 * then, on the UI thread, sends errors or a valid license to the panel under activation, which can
 * put a confirmation or email-already-used panel into an existing tab. open suspends license
 * notifications and close resumes them, after which it notifies the controller and every panel.
 */
package org.zeroturnaround.eclipse.config.ui.newactivation;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.ui.OverviewPage;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.notifications.controllers.IActivationDialogNew;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.common.EnvironmentUtil;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelMessage;
import org.zeroturnaround.jrebel.ide.common.ui.activation.LicenseChangeTracker;
import org.zeroturnaround.jrebel.ide.common.utils.LicenseUtils;

public class ActivationDialogNew extends Dialog implements IActivationDialogNew {

  private static final String HAVE_LICENSE_LABEL = "I already have a license";
  private static final String TRY_JREBEL_LABEL = "Try JRebel for FREE";

  /**
   * Group 1 captures the quoted address; setLicensingStatus uses it only when the error also
   * contains the status code -4.
   */
  private static final Pattern emailAlreadyUsedPattern = Pattern.compile("Email address '(.*)' has already been used");

  private final JRebelConfiguration configuration = JRebelConfiguration.getDefault();

  /**
   * Button IDs passed to createButton; buttonPressed hands them on unchanged to the selected
   * panel's onButtonPressed.
   */
  public static final int buttonAID = 1025;
  public static final int buttonBID = 1026;
  public static final int buttonCID = 1027;

  private static final Log log = Log.getInstance(ActivationDialogNew.class);

  private Button buttonA;
  private Button buttonB;

  /**
   * Order matters: index i is driven by ButtonData[i] of the selected panel. Stays null until
   * createButtonsForButtonBar runs.
   */
  private Button[] dialogButtons;

  private final OverviewPage overviewPage;

  private Composite dialogParent;

  private TabFolder tabFolder;
  /**
   * Parallel to tabPanels: the same index holds a TabItem and the panel shown in it. switchToPanel
   * replaces the panel but keeps the TabItem.
   */
  private final ArrayList<TabItem> tabItems = new ArrayList<TabItem>();
  private final ArrayList<PanelAbstract> tabPanels = new ArrayList<PanelAbstract>();

  private DialogController controller;
  private LicensingStatus licensingStatus;
  private final LicenseChangeTracker licenseTracker;

  private final Runnable openJcc;
  /**
   * -1 means no override; it is read only by createInitialTabs, so it must be set before the
   * dialog area is created.
   */
  public int forceInitialTab = -1;

  public ActivationDialogNew(Shell parentShell, OverviewPage overviewPage, LicensingStatus licensingStatus, Runnable openJcc) {
    super(parentShell);
    log.trace("ActivationDialogNew.ActivationDialogNew()");
    this.overviewPage = overviewPage;
    this.licensingStatus = licensingStatus;
    this.openJcc = openJcc;

    // Holds the starting status so setLicensingStatus can compare each later status against it.
    this.licenseTracker = new LicenseChangeTracker(licensingStatus);
    trace(licensingStatus); // make sure user can look up details
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    log.trace("ActivationDialogNew.configureShell()");
    newShell.setImage(RebelPlugin.getImageDescriptor("icons/jrebel_16x16.png").createImage()); //$NON-NLS-1$
    newShell.setText("JRebel Activation Details");
  }

  @Override
  protected Control createDialogArea(Composite parent) {
    log.trace("ActivationDialogNew.createDialogArea() " + parent.hashCode());
    this.dialogParent = parent;
    Composite area = (Composite) super.createDialogArea(parent);
    // Created before any tab because each panel is built with the controller; setDialog gives the
    // controller a reference back to this dialog.
    this.controller = new DialogController(getShell(), openJcc);
    this.controller.setDialog(this);

    configuration.reinit(JRebel.getDefault().getJarFile());

    tabFolder = new TabFolder(area, SWT.NONE);
    createInitialTabs();

    // On Linux with the Mars platform the tab folder gets a fixed preferred size instead of its
    // computed one.
    if (EnvironmentUtil.isLinux() && PlatformInfo.isMars()) {
      linuxMarsFix();
    }

    // Each tab has its own button set, so the bar is relabelled whenever the user changes tabs.
    tabFolder.addSelectionListener(new SelectionAdapter() {

      @Override
      public void widgetSelected(SelectionEvent event) {
        updateButtonLabelsAndVisibility();
      }

    });
    return area;
  }

  @Override
  public int open() {
    // Paired with resumeNewNotifications in close, so license notifications stay quiet while the
    // dialog is open.
    LicenseNotifier.suspendNewNotifications();
    return super.open();
  }

  @Override
  public boolean close() {
    log.trace("ActivationDialogNew.close()");
    LicenseNotifier.resumeNewNotifications();
    if (controller != null) {
      controller.onDialogClosed();
    } else {
      log.error("dialog controller is null");
    }
    // Exceptions are swallowed so that one failing panel neither skips the other panels' onClose
    // nor blocks super.close.
    for (PanelAbstract tab : tabPanels) {
      try {
        tab.onClose();
      } catch (Exception e) { // NOPMD
        // no op
      }
    }
    return super.close();
  }

  /**
   * A non-trial license gets only the license tab. Any other status first adds a trial tab: a
   * confirmation for a trial, an expired notice, then online or offline activation. Example: with
   * a trial status, tabs are [trial, license] and index 0 is selected, unless a preferred license
   * server or MyJRebel selects index 1.
   */
  private void createInitialTabs() {
    int selectedIndex = 0;
    if (!LicenseUtils.isNonTrial(licensingStatus)) {
      if (LicenseUtils.isTrial(licensingStatus)) {
        tabbedPaneladdTab(TRY_JREBEL_LABEL, new PanelConfirmation(controller, licensingStatus));
      } else if (JRebel.getEmbeddedLicensing().isTrialFootstepDetected(false) && isTrialLicenseExpired()) {
        tabbedPaneladdTab(TRY_JREBEL_LABEL, new PanelConfirmation(controller, new LicensingStatus(null, "Trial License expired.")));
      } else if (controller.isTrialRegistrationAvailable()) {
        tabbedPaneladdTab(TRY_JREBEL_LABEL, new PanelOnlineActivation(controller, licensingStatus));
      } else {
        tabbedPaneladdTab(TRY_JREBEL_LABEL, new PanelOfflineActivation(controller));
      }
    }

    tabbedPaneladdTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));

    if (LicenseUtils.isNonTrial(licensingStatus) || LicenseUtils.isPreferredLicenseServer() || LicenseUtils.isPreferredMyJRebel()) {
      // Selects the last tab, which is always the license tab just added; with a non-trial license
      // it is the only tab, so the index is 0.
      selectedIndex = tabItems.size() - 1;
    }
    if (forceInitialTab != -1) {
      // Overrides every choice above, with no range check against the number of tabs.
      selectedIndex = forceInitialTab;
    }
    tabbedPanelsetSelectedIndex(selectedIndex);
  }

  /* +++++++++++++++++++++++++ graphics adjusting ++++++++++++++++++++++++++++ */

  private boolean isTrialLicenseExpired() {
    // A missing end date counts as not expired; the date must fall strictly before now.
    Calendar detectedTrialUntil = LicenseUtils.getDetectedTrialEndDate();
    if (detectedTrialUntil != null && detectedTrialUntil.before(Calendar.getInstance())) {
      return true;
    }
    return false;
  }

  private void linuxMarsFix() {
    // Spans two columns and grabs spare space, with 550x480 set as both the minimum and the size
    // hint.
    GridData preDeterminedDimensions = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
    preDeterminedDimensions.minimumWidth = 550;
    preDeterminedDimensions.widthHint = 550;
    preDeterminedDimensions.minimumHeight = 480;
    preDeterminedDimensions.heightHint = 480;
    tabFolder.setLayoutData(preDeterminedDimensions);
  }

  /* ++++++ methods specific to the tabbed pane, these permeate the code ++++++----------------------------------------------- */

  private void tabbedPaneladdTab(String label, final PanelAbstract panel) {
    // The name is set before the TabItem text is read back from the panel.
    panel.setNameForPanel(label);
    final TabItem newTabItem = new TabItem(tabFolder, SWT.NONE);
    panel.setDialog(this);
    newTabItem.setText(panel.getNameForPanel());
    newTabItem.setControl(panel.getControl(tabFolder));
    // Both lists grow together, which keeps their indices aligned.
    tabItems.add(newTabItem);
    tabPanels.add(panel);
  }

  private void tabbedPanelsetSelectedIndex(int selectedIndex) {
    tabFolder.setSelection(selectedIndex);
  }

  private void updateButtonLabelsAndVisibility() {
    // Buttons beyond the data length are hidden. Example: data of length 1 shows buttonA with
    // data[0] and hides buttonB; null data hides both.
    ButtonData[] data = getCurrentTabPanel().getButtonData();
    for (int i = 0; i < dialogButtons.length; i++) {
      Button theButton = dialogButtons[i];
      if (data != null && data.length > i) {
        theButton.setText(data[i].getLabel());
        theButton.setEnabled(data[i].isEnabled());
        theButton.setVisible(true);
      } else {
        theButton.setVisible(false);
      }
    }
  }

  public int getSelectedTabIndex() {
    return tabFolder.getSelectionIndex();
  }

  public void switchToEmailAlreadyUsedPanel(String email) {
    // Replaces the panel under activation, or the selected one, with a panel for the given
    // address.
    switchToPanel(new PanelEmailAlreadyUsed(controller, licensingStatus, email), true);
  }

  public void switchToConfirmation() {
    log.trace("ActivationDialogNew.switchToConfirmation()");
    log.trace("is trial " + LicenseUtils.isTrial(licensingStatus));
    log.trace("number of tabs " + tabFolder.getItemCount());
    switchToPanel(new PanelConfirmation(controller, licensingStatus), true);
    // A dialog opened with a non-trial license has one tab. If the status is now a trial, that tab
    // is relabelled as the trial tab and the license tab is appended as the second.
    if (tabFolder.getItemCount() == 1 && LicenseUtils.isTrial(licensingStatus)) {
      tabPanels.get(0).setNameForPanel(TRY_JREBEL_LABEL);
      tabbedPaneladdTab(HAVE_LICENSE_LABEL, new PanelLicenseActivation(controller, licensingStatus));
    }
  }

  private void switchToPanel(PanelAbstract newTab, boolean findPanelUnderActivation) {
    // The new panel takes over the name of the selected tab, which becomes its TabItem text.
    newTab.setNameForPanel(getCurrentTabPanel().getNameForPanel());
    newTab.setDialog(this);
    int index = -1;
    // Takes the first panel flagged as under activation and clears its flag; without one, the
    // selected tab is replaced.
    if (findPanelUnderActivation) {
      int cntr = 0;
      for (PanelAbstract p : tabPanels) {
        if (p.isUnderActivation()) {
          index = cntr;
          p.resetUnderActivationFlag();
          break;
        }
        cntr++;
      }
    }
    index = index < 0 ? getSelectedTabIndex() : index;
    // The old panel is closed before its slot is reused, and the same TabItem receives the new
    // panel's control.
    tabPanels.get(index).onClose();
    TabItem tab = tabItems.get(index);
    tabPanels.set(index, newTab);
    tab.setText(newTab.getNameForPanel());
    tab.setControl(newTab.getControl(tabFolder));
    updateButtonLabelsAndVisibility();
  }

  /**
   * (non-Javadoc)
   * 
   * @see org.zeroturnaround.eclipse.notifications.controllers.IActivationDialogNew#switchToTab(int)
   */
  public void switchToTab(int i) {
    tabFolder.setSelection(i);
    updateButtonLabelsAndVisibility();
  }

  private IPanel getCurrentTabPanel() {
    IPanel ret = null;
    int currentIndex = tabFolder.getSelectionIndex();
    // Only indices 0 and 1 map to a panel; any other index, such as -1 with nothing selected,
    // gives null.
    if ((currentIndex == 0 || currentIndex == 1)) {
      ret = tabPanels.get(currentIndex);
    }
    if (ret == null) {
      log.trace("Invalid current index " + currentIndex);
    } else {
      log.trace("ActivationDialogNew.getCurrentTabPanel() " + ret.getClass().getSimpleName());
    }
    return ret;
  }

  @Override
  protected void createButtonsForButtonBar(Composite parent) {

    // Copies the button bar's layout but lets columns differ in width, so each button sizes to its
    // own label.
    GridLayout newLay = new GridLayout();
    GridLayout oldLay = (GridLayout) parent.getLayout();

    newLay.numColumns = oldLay.numColumns;
    newLay.makeColumnsEqualWidth = false;
    newLay.marginWidth = oldLay.marginWidth;
    newLay.marginHeight = oldLay.marginHeight;
    newLay.horizontalSpacing = oldLay.horizontalSpacing;
    newLay.verticalSpacing = oldLay.verticalSpacing;

    parent.setLayout(newLay);

    // Both labels are placeholders that updateButtonLabelsAndVisibility replaces at once; buttonA
    // is the default button.
    buttonB = createButton(parent, buttonBID, "Open JRebel Configuration", false);
    buttonA = createButton(parent, buttonAID, "Open JRebel Configuration", true);
    dialogButtons = new Button[] {
        buttonA, buttonB
    };
    updateButtonLabelsAndVisibility();
  }

  protected void buttonPressed(int buttonId) {
    log.trace("ActivationDialogNew.buttonPressed() " + buttonId);
    getCurrentTabPanel().onButtonPressed(buttonId);
  }

  /**
   * (non-Javadoc)
   * 
   * @see org.zeroturnaround.eclipse.notifications.controllers.IActivationDialogNew#setLicensingStatus(org.zeroturnaround.jrebel.client.licensing.LicensingStatus)
   */
  public void setLicensingStatus(final LicensingStatus licensingStatus) {
    log.trace("ActivationDialogNew.setLicensingStatus() " + licensingStatus);
    // Compared before the field is overwritten, while the tracker still sees the starting status
    // as its reference.
    licenseTracker.compareToInitialLicenseStatus(licensingStatus);
    // Kept so the runnable can tell whether the valid status replaced a status that was still
    // loading.
    final LicensingStatus previous = this.licensingStatus;
    this.licensingStatus = licensingStatus;
    trace(licensingStatus);

    Runnable r = new Runnable() {

      @Override
      public void run() {
        // A status that arrives after the dialog closed has no panel left to show it in.
        if (tabFolder.isDisposed()) {
          return;
        }
        IPanel panelUnderActivation = null;
        try {
          for (PanelAbstract panel : tabPanels) {
            if (panel.isUnderActivation()) {
              panelUnderActivation = panel;
              break;
            }
          }
          // With no panel flagged as under activation, the result goes to the selected tab.
          if (panelUnderActivation == null) {
            panelUnderActivation = getCurrentTabPanel();
          }
          if (licensingStatus.hasError()) {
            Matcher m = emailAlreadyUsedPattern.matcher(licensingStatus.error);
            // the already-used e-mail error is recognized by its status code and message text
            if (licensingStatus.error.contains("\"status\":-4") && m.find()) {
              switchToEmailAlreadyUsedPanel(m.group(1));
            } else {
              panelUnderActivation.showMessage(new ActivationPanelMessage(licensingStatus.error, ActivationPanelMessage.Type.ERROR));
            }
          } else if (licensingStatus.isValid()) {
            log.trace(" ********* got valid license");
            panelUnderActivation.clearMessage();
            // Tabs are switched only when the previous status was not loading. A trial selects tab
            // 0; otherwise, with two tabs, tab 0 loses its content and tab 1 is selected, then the
            // confirmation replaces the panel under activation.
            if (!previous.isLoading()) {
              if (LicenseUtils.isTrial(licensingStatus)) {
                setSelectedTabForIndex(0);
              } else if (tabItems.size() > 1) {
                disableTab(0);
                setSelectedTabForIndex(1);
              }
              switchToConfirmation();
            }
          }
          // overviewPage may be null, because the constructor accepts it without a check.
          if (overviewPage != null) {
            overviewPage.onLicenseStatusUpdate(licensingStatus);
          }
        } finally {
          // Runs even when a branch throws, so the flag never stays set; the switch calls above
          // may already have cleared it.
          if (panelUnderActivation != null && panelUnderActivation instanceof PanelAbstract) {
            ((PanelAbstract) panelUnderActivation).resetUnderActivationFlag();
          }
        }
      }
    };
    // A closed dialog has no shell and nothing left to update.
    if (getShell() != null) {
      // Runs the update later on the UI thread, so this method can be called from any thread.
      getShell().getDisplay().asyncExec(r);
    }
  }

  protected void setSelectedTabForIndex(int index) {
    tabFolder.setSelection(index);
  }

  protected void disableTab(int index) {
    // Removes the tab's content but leaves the TabItem in place, so the indices in tabItems and
    // tabPanels stay valid.
    tabFolder.getItem(index).setControl(null);
  }

  public void setLicensingStatus(Either<String, Licensing.SDKLicenseInfo> result) {
    // A Right value becomes the license info and a Left value becomes the error; the unused side
    // is null.
    setLicensingStatus(new LicensingStatus(result.isRight() ? result.getRight() : null, result.isLeft() ? result.getLeft() : null));
  }

  public void trace(Either<String, Licensing.SDKLicenseInfo> result) {
    trace(new LicensingStatus(result.isRight() ? result.getRight() : null, result.isLeft() ? result.getLeft() : null));
  }

  public void trace(LicensingStatus licensingStatus) {
    LicenseUtils.traceLog(licensingStatus);
  }

  /* ++++++++++++++++++++++++++ getters +++++++++++++++++++++++++++++ */

  public Button[] getDialogButtons() {
    // Returns null if called before createButtonsForButtonBar.
    return dialogButtons;
  }

  public LicenseChangeTracker getLicenseTracker() {
    return licenseTracker;
  }

}
