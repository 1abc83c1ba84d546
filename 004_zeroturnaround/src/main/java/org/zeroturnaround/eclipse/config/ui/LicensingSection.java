/*
 * Shows the current license summary — status error, licensee, extra info, expiry, license file and
 * license source with its address — plus a link to the activation page. It registers with the
 * config view as a licensing-status listener, and each status change rebuilds the text from
 * scratch. updateLicenseServerComponent then creates, updates or disposes a nested
 * LicenseServerSection so that it exists only while the status reports a server license. That
 * nested section receives status only through this class, which also forwards beforeLicenseCheck
 * to it.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.File;
import java.net.URI;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.config.ui.SWTUtil;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.ide.common.utils.StringUtils;

public class LicensingSection extends Composite implements IRebelConfigView.LicensingStatusListener {

  private static final String BUNDLE_ID = "org.zeroturnaround.eclipse.config";
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private ZtLabel licensingText;
  private Composite licenseServerWrapper;
  private LicenseServerSection licenseServerComp = null;
  private IRebelConfigView configView;

  /**
   * Create the composite.
   */
  public LicensingSection(Composite parent, int style, IRebelConfigView configView) {
    super(parent, style);
    this.configView = configView;
    // From here on, status changes reach this section through licensingStatusChanged.
    this.configView.addLicensingStatusListener(this);

    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));

    licensingText = new ZtLabel(this);
    FormText formText = toolkit.createFormText(this, false);
    GridData gd_formText = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
    formText.setLayoutData(gd_formText);

    // Placeholder shown until the first status arrives.
    licensingText.text("Please wait, querying for license information...");

    // FillLayout wrapper holding at most one LicenseServerSection, created only when a server
    // license is reported.
    licenseServerWrapper = new Composite(this, SWT.NONE);
    licenseServerWrapper.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
    toolkit.adapt(licenseServerWrapper);
    toolkit.paintBordersFor(licenseServerWrapper);
    licenseServerWrapper.setLayout(new FillLayout(SWT.HORIZONTAL));

    final ImageHyperlink mghprlnkUpdateLicense = toolkit.createImageHyperlink(this, SWT.NONE);
    GridData gd_mghprlnkUpdateLicense = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
    mghprlnkUpdateLicense.setLayoutData(gd_mghprlnkUpdateLicense);
    mghprlnkUpdateLicense.addHyperlinkListener(new HyperlinkAdapter() {
      @Override
      public void linkActivated(HyperlinkEvent e) {
        configView.openPageActivation();
      }
    });
    mghprlnkUpdateLicense.setImage(ResourceManager.getPluginImage(BUNDLE_ID, "icons/page_obj.gif"));
    toolkit.paintBordersFor(mghprlnkUpdateLicense);
    mghprlnkUpdateLicense.setText("Activate / Update License");
  }

  @Override
  public void licensingStatusChanged(LicensingStatus status) {
    // Cleared first so repeated status changes do not pile up lines.
    this.licensingText.clear();

    if (status.hasLicense()) {
      Licensing.SDKLicenseInfo license = status.license;

      // The error is shown with a warning icon even when a license is present.
      if (status.hasError()) {
        licensingText.image("icons/showwarn_tsk.gif", BUNDLE_ID) //
            .text(status.error) //
            .newline();
      }

      if (license.getLicenseeName() != null) {
        // Only the licensee name goes through htmlEncode; additional info and errors are passed as
        // given.
        licensingText.text("Licensed to: " + htmlEncode(license.getLicenseeName())) //
            .newline();
      }

      if (license.getAdditionalInfo() != null) {
        licensingText.text(license.getAdditionalInfo()) //
            .newline();
      }

      // Expiry is shown only for licenses not served by a server; for those, LicenseServerSection
      // shows the offline lease expiry instead.
      if ((license.getValidUntil() != null) && !status.hasServerLicense()) {
        DateFormat dateTimeInstance = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT, Locale.ENGLISH);
        String date = dateTimeInstance.format(license.getValidUntil().getTime());
        licensingText.text("Valid until " + date) //
            .newline();
      }

      if (license.getLicenseFile() != null) {
        File file = license.getLicenseFile();

        // The link shows the file's absolute path, but clicking it launches the parent folder
        // through createListener.
        licensingText.text("License loaded from file: ") //
            .image("icons/explore_folder.gif", BUNDLE_ID)
            .link(file.getAbsolutePath(), createListener(file.getParentFile().getAbsolutePath())) //
            .newline();
      }

      if (status.hasServerLicense()) {
        URI licenseLoc = license.getLicenseLocation();
        String licenseText = getServerDescription(license);
        String licenseUrl = "";

        if (licenseLoc != null) {
          // Source 1 reads "myJRebel license from <url>", other sources "<description> @ <url>".
          licenseText += ((1 == license.getLicenseSource()) ? " from " : " @ ");

          if (licenseLoc.getPort() == 443) {
            licenseUrl += licenseLoc.toString().replaceFirst(":443", "");
          } else if (licenseLoc.getPort() == 80) {
            licenseUrl += licenseLoc.toString().replaceFirst(":80", "");
          } else {
            licenseUrl += licenseLoc;
          }
        }

        licensingText //
            .text(licenseText) //
            .link(licenseUrl, createListener(licenseLoc != null ? licenseLoc.toString() : licenseUrl)) //
            .newline();
      }

    } else {
      // Without a license only the error is shown, reduced to its "content" field when it looks
      // like JSON.
      licensingText.text(StringUtils.extractJSONFieldIfDetected("content", status.error));
    }

    updateLicenseServerComponent(status);
  }

  /**
   * http and https targets open in the external browser; anything else, such as a folder path,
   * goes to Program.launch, which opens it with the operating system's associated program.
   */
  private static Listener createListener(final String href) {
    return new Listener() {
      public void handleEvent(Event event) {
        if (href.startsWith("http:") || href.startsWith("https:")) {
          BrowserUtil.openUrlInExternalBrowser(href);
        } else {
          Program.launch(href);
        }
      }
    };
  }

  /**
   * "&" is replaced first so that entities added by later pairs are not escaped again. For
   * example, "<" becomes "&lt;" and not "&amp;lt;".
   */
  private String htmlEncode(String html) {
    String[][] BASIC_ESCAPE =
    {
      {"&", "&amp;"},
      {"\"", "&quot;"},
      {"<", "&lt;"},
      {">", "&gt;"}
    };
    for (String[] pair : BASIC_ESCAPE) {
      html = html.replace(pair[0], pair[1]);
    }
    return html;
  }

  /**
   * Three cases: dispose the child when the server license disappears, create it and push the
   * status when one appears, otherwise forward the status to the existing child. The child gets
   * status only here, since it does not register with configView itself.
   */
  private void updateLicenseServerComponent(LicensingStatus status) {
    if ((licenseServerComp != null) && !status.hasServerLicense()) {
      licenseServerComp.dispose();
      licenseServerComp = null;
    } else if ((licenseServerComp == null) && status.hasServerLicense()) {
      licenseServerComp = new LicenseServerSection(licenseServerWrapper, SWT.NONE, configView);
      licenseServerComp.licensingStatusChanged(status);
    } else if (licenseServerComp != null) {
      licenseServerComp.licensingStatusChanged(status);
    }

    SWTUtil.revalidateLayout(licenseServerWrapper);
  }

  /**
   * Maps the numeric license source to the label used in the server line; any value other than 1
   * or 3 reads "Unknown".
   */
  private String getServerDescription(Licensing.SDKLicenseInfo license) {
    switch (license.getLicenseSource()) {
      case 1:
        return "myJRebel license";
      case 3:
        return "License Server";
      default:
        return "Unknown";
    }
  }

  @Override
  public void dispose() {
    // Disposing the child explicitly also runs its dispose override, which unbinds its spinner
    // option.
    if (licenseServerComp != null) {
      licenseServerComp.dispose();
    }
    super.dispose();
  }

  /**
   * Does nothing when no server section exists.
   */
  void beforeLicenseCheck() {
    if (this.licenseServerComp != null) {
      this.licenseServerComp.beforeLicenseCheck();
    }
  }
}
