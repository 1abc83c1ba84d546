/*
 * Opens one fixed URL when an about link fires. Addresses starting with "mailto:" go to the system
 * mail client through AWT Desktop on a background thread. Everything else goes to the external
 * browser through BrowserUtil.
 */
package org.zeroturnaround.eclipse.config.ui;

import java.awt.Desktop;
import java.net.URI;
import java.text.MessageFormat;

import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.zeroturnaround.eclipse.BrowserUtil;

class AboutSectionLinkListener implements Listener {

  private final String url;

  AboutSectionLinkListener(String url) {
    this.url = url;
  }

  @Override
  public void handleEvent(Event event) {
    // The prefix test is case-sensitive, so "MAILTO:..." would be sent to the browser.
    if (url.startsWith("mailto:")) openMailLink(url); //$NON-NLS-1$

    else BrowserUtil.openUrlInExternalBrowser(url);
  }

  private void openMailLink(final String href) {
    // The mail client is launched off the SWT event thread, so a slow launch does not freeze the
    // UI.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Without AWT Desktop support, the listener logs the OS name and gives up.
        if (!Desktop.isDesktopSupported()) {
          AboutSection.log.error(MessageFormat.format("Error opening email client on {0}, message: {1}", Platform.getOS(),
              "AWT Desktop not supported on this system"));
          return;
        }

        try {
          Desktop.getDesktop().mail(new URI(href));
        } catch (Exception e) {
          AboutSection.log.error(
              MessageFormat.format("Error opening email client on {0}, message: {1}", Platform.getOS(), e.toString()),
              e
          );
        }
      }
    });
    // A daemon thread, so a pending mail launch cannot keep the JVM alive at shutdown.
    t.setDaemon(true);
    t.start();
  }
}
