package org.zeroturnaround.eclipse.config.ui;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.eclipse.jrebel.PlatformInfo;
import org.zeroturnaround.eclipse.ui.swt.ZtLabel;
import org.zeroturnaround.jrebel.client.logger.Log;

public class AboutSection extends Composite {

  /**
   * Package-private so AboutSectionLinkListener can log failures from its mail thread.
   */
  static final Log log = Log.getInstance(AboutSection.class);

  private static final String CHANGELOG_URL = "https://vendor.example/software/jrebel/download/changelog/6-x/"; //$NON-NLS-1$
  private static final String EULA_URL = "https://vendor.example/software/eula/"; //$NON-NLS-1$
  private static final String FORUM_URL = "http://vendor.example/forums/?source=eclipse-config"; //$NON-NLS-1$
  private static final String MANUAL_URL = "http://manuals.vendor.example/jrebel/ide/eclipse.html?source=eclipse-config"; //$NON-NLS-1$
  /**
   * The "mailto:" prefix is what makes the listener route this entry to the mail client instead of
   * the browser.
   */
  private static final String SUPPORT_EMAIL = "mailto:support@vendor.example"; //$NON-NLS-1$

  /**
   * Constructor.
   * 
   * @param parent parent component
   * @param configView accessor for the parent view
   */
  public AboutSection(Composite parent, int style, IRebelConfigView configView) {
    // The configView argument is accepted for the caller's signature; only parent and style reach
    // the superclass.
    super(parent, style);

    // A single column, so every ZtLabel row stacks vertically.
    setLayout(new GridLayout(1, false));

    // This bundle name is passed with each icon path to ZtLabel.image, so the icons come from this
    // plug-in's bundle.
    String bundle = "org.zeroturnaround.eclipse.config"; //$NON-NLS-1$

    //@formatter:off
    new ZtLabel(this)
    .text("JRebel for Eclipse " + PlatformInfo.getTrimmedJRebelPluginVersionForRelease()).newline() //$NON-NLS-1$
    .text("© 2009-2016 Example Vendor").newline() //$NON-NLS-1$
    .text("").newline() //$NON-NLS-1$
    .image("icons/about/changelog.png", bundle).link("Change log", createLinkListener(CHANGELOG_URL)).newline() //$NON-NLS-1$
    .image("icons/about/eula.png", bundle).link("End-user license agreement", createLinkListener(EULA_URL)).newline() //$NON-NLS-1$
    .image("icons/about/manual.png", bundle).link("Reference manual", createLinkListener(MANUAL_URL)).newline() //$NON-NLS-1$
    .image("icons/about/email.png", bundle).link("support@vendor.example", createLinkListener(SUPPORT_EMAIL)).newline() //$NON-NLS-1$
    .image("icons/help/first_aid.png", bundle).link("Support forum", createLinkListener(FORUM_URL)).newline(); //$NON-NLS-1$
    //@formatter:on
  }

  /**
   * A new listener is made per link, each holding only its own URL.
   */
  private static Listener createLinkListener(String url) {
    return new AboutSectionLinkListener(url);
  }

}
