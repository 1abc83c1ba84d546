/*
 * Builds a help panel as an SWT composite that shows a list of help links with icons and handles
 * clicks on them. The composite owns a forms toolkit created on the current display and frees it
 * when the widget is disposed. The list is written as form markup whose items name their icons by
 * key, and those keys are bound to plugin images after the text is set. A click on the href
 * "advanced" opens the config view's advanced page, and any other string href opens in the
 * external browser.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.net.URL;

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
import org.eclipse.wb.swt.ResourceManager;
import org.zeroturnaround.eclipse.BrowserUtil;
import org.zeroturnaround.eclipse.jrebel.JRebel;

public class HelpSection extends Composite {

  /**
   * Bound to the calling thread's display, so the panel must be built on the UI thread.
   */
  private final FormToolkit toolkit = new FormToolkit(Display.getCurrent());

  /**
   * Create the composite.
   */
  public HelpSection(Composite parent, int style, final IRebelConfigView configView) {
    super(parent, style);
    // The toolkit belongs to this composite, so its resources are released when the composite is
    // disposed rather than left allocated.
    addDisposeListener(new DisposeListener() {
      public void widgetDisposed(DisposeEvent e) {
        toolkit.dispose();
      }
    });
    // Adapting gives this composite the toolkit's look, so the form text below does not stand out
    // against its background.
    toolkit.adapt(this);
    toolkit.paintBordersFor(this);
    setLayout(new GridLayout(1, false));

    FormText formText = toolkit.createFormText(this, false);
    formText.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
    toolkit.paintBordersFor(formText);

    // This may be null, and then the markup below leaves out the local copy link.
    URL refManualLocalUrl = JRebel.getDefault().getLocalReferenceManualUrl();

    // Tags are parsed, so form, li, a and br take effect, and plain URLs in the text are not
    // turned into links; each item's value attribute is an image key bound below.
    formText.setText("<form>\r\n" +

    "<li style=\"image\" value=\"firstaid\" bindent=\"5\"><a href=\"http://vendor.example/software/jrebel/learn/jrebel-first-aid/?source=eclipse-config\">JRebel First Aid</a>" +
        "<br/>Helps you debug a situation where reloading of classes or resources is not working.</li>\r\n" +

        "<li style=\"image\" value=\"manual\" bindent=\"5\"><a href=\"http://manuals.vendor.example/jrebel/ide/eclipse.html?source=eclipse-config\">JRebel Reference Manual</a>"
        + (refManualLocalUrl != null ? " (<a href=\"" + refManualLocalUrl.toExternalForm()
            + "\">local copy</a>)" : "")
        + "<br/>Helps you configure a server outside of Eclipse and with other configuration topics.</li>\r\n" +

        "<li style=\"image\" value=\"remoting\" bindent=\"5\"><a href=\"" + "http://manuals.vendor.example/jrebel/remoteserver/eclipse.html?source=eclipse-config"
        + "\">JRebel Remote Servers Tutorial</a>" + "<br/>How to get JRebel working with a remote server.</li>\r\n" +

        "<li style=\"image\" value=\"support\" bindent=\"5\"><a href=\"mailto:support@vendor.example\">support@vendor.example</a> and <a href=\"http://vendor.example/forums/?source=eclipse-config\">vendor.example/forums</a>"
        + "<br/>There to help you with any issues.</li>\r\n"

        + "</form>", true, false);
    // Each key matches the value attribute of a list item, which then shows this icon in place of
    // a bullet.
    formText.setImage("page",
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/page_obj.gif"));
    formText.setImage("remoting",
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse.remoting", "icons/zt-cloud-icon.png"));
    formText.setImage("manual",
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/help/toc_open.gif"));
    formText.setImage("firstaid",
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/help/first_aid.png"));
    formText.setImage("support",
        ResourceManager.getPluginImage("org.zeroturnaround.eclipse.config", "icons/help/contact_enabled.gif"));
    formText.addHyperlinkListener(new HyperlinkAdapter() {

      @Override
      public void linkActivated(HyperlinkEvent e) {
        // The href comes as an Object, and anything that is not a String is ignored.
        if (e.getHref() instanceof String) {
          String href = (String) e.getHref();
          // For example, the mailto support link is not "advanced", so it is passed to the
          // external browser like the web links.
          if ("advanced".equals(href)) {
            configView.openPageAdvanced();
          }
          else {
            BrowserUtil.openUrlInExternalBrowser(href);
          }
        }
      }

    });
  }

}
