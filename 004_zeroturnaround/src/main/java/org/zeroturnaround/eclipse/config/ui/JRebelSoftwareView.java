/*
 * Displays JRebel license and version details above two links: one re-queries the information and
 * the other opens the activation page of the owning JRebelConfigView. The constructor shows a
 * fixed placeholder text. updateSoftwareInformation replaces it with license text from
 * LicenseInfoHelper, converted into FormText markup. The Refresh link calls it again with the
 * plugin singleton and the config view's current configuration, and links inside the text open in
 * the external browser.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.FormText;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;

public class JRebelSoftwareView extends Composite {

  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());
  private FormText versionAndCopyrightText;

  public JRebelSoftwareView(Composite parent, int style, final JRebelConfigView configView) {
    super(parent, style);
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    // Two columns: the information text spans both, and the Refresh and license links sit side by
    // side beneath it.
    setLayout(new GridLayout(2, false));

    versionAndCopyrightText = toolkit.createFormText(this, false);
    versionAndCopyrightText.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
    toolkit.paintBordersFor(versionAndCopyrightText);
    // Markup is parsed but URLs are not expanded, so this placeholder contains no clickable link.
    versionAndCopyrightText.setText(
        "<form>\r\n" +
        "JRebel<br/>\r\n" +
        "(c) Copyright Example Software Ltd, Sampletown.\r\n" +
        "</form>",
        true,
        false);
    versionAndCopyrightText.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Only string hrefs are acted on; any other href type is ignored.
        if (e.getHref() instanceof String) {
          String href = (String) (e.getHref());
          // links detected in plain text may carry the sentence's trailing "." at the end of the URL
          while (href.endsWith(".")) {
            href = href.substring(0, href.length() - 1);
          }
          BrowserUtil.openUrlInExternalBrowser(href);
        }
      }
    });
    ImageHyperlink mghprlnkRefresh = toolkit.createImageHyperlink(this, SWT.NONE);
    mghprlnkRefresh.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Rebuilds the text from the current plugin state each time instead of keeping an earlier
        // result.
        updateSoftwareInformation(JRebel.getDefault(), configView.getConfiguration());
      }
    });
    mghprlnkRefresh.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/refresh.gif"));
    toolkit.paintBordersFor(mghprlnkRefresh);
    mghprlnkRefresh.setText("Refresh");

    ImageHyperlink mghprlnkUpdateLicense = toolkit.createImageHyperlink(this, SWT.NONE);
    mghprlnkUpdateLicense.addHyperlinkListener(new HyperlinkAdapter() {
      public void linkActivated(HyperlinkEvent e) {
        // Switching to the activation page is left to the owning config view.
        configView.openPageActivation();
      }
    });
    mghprlnkUpdateLicense.setImage(ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/page_obj.gif"));
    toolkit.paintBordersFor(mghprlnkUpdateLicense);
    mghprlnkUpdateLicense.setText("Activate / Update License");
  }

  public void updateSoftwareInformation(JRebel jRebelPlugin, JRebelConfiguration jRebelConfiguration) {
    try {
      String text = LicenseInfoHelper.getLicenseInfoWithoutStats(jRebelPlugin);
      // FormText parses markup, so the plain text has to be escaped first
      text = text.replace("&", "&amp;");
      text = text.replace("<", "&lt;");
      text = text.replace(">", "&gt;");
      // Each newline becomes a line-break tag, so the line structure of the license text survives
      // inside the form.
      text = text.replace("\n", "<br />\n");
      if (versionAndCopyrightText.getSelectionText().length() > 0)
        text += text;
      text = "<form>" + text + "</form>";
      // Markup parsing and URL expansion are both on, so addresses inside the license text become
      // links handled by the listener above.
      versionAndCopyrightText.setText(text, true, true);
    } // NOSONAR
    catch (IOException e) {
      // Plain text with URL expansion, shown when the license query throws IOException.
      versionAndCopyrightText.setText("Failed to query JRebel for licensing information", false, true);
    } finally {
      // In finally so the layout is refreshed whether the license text or the error message was
      // set.
      SWTUtil.revalidateLayout(versionAndCopyrightText);
    }
  }
}
