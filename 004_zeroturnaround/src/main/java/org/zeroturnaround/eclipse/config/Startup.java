/*
 * At workbench start-up, decides whether to suggest configuring JRebel. It offers a configure
 * notification only when a preference check is enabled, the embedded licence is valid, no project
 * uses JRebel and no server is configured.
 */
package org.zeroturnaround.eclipse.config;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IStartup;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.config.handlers.JRebelConfigCenter;
import org.zeroturnaround.eclipse.config.model.ProjectModel;
import org.zeroturnaround.eclipse.config.notifications.ConfigureJRebelNotification;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.notifications.NotificationManager;
import org.zeroturnaround.eclipse.servers.ServerConfigProviders;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.logger.Log;

public class Startup implements IStartup {
  private static final Log log = Log.getInstance(Startup.class);

  public void earlyStartup() {
    IPreferenceStore prefStore = RebelPlugin.getDefault().getPreferenceStore();

    // When this preference is false, the whole check is skipped, including the licence lookup.
    final boolean enabled = prefStore.getBoolean("jrebelNoProjectsOrServersCheck");

    if (enabled) {
      LicensingStatus licensingStatus = JRebel.getEmbeddedLicensing().getLicensingStatus();

      // All three conditions are evaluated before anything is posted to the UI thread.
      if (licensingStatus.isValid() && !ProjectModel.anyJRebelProjects() && !ServerConfigProviders.anyServersConfigured()) {
        try {
          // earlyStartup runs outside the UI thread, so creating the notification is deferred to
          // the display thread.
          Display.getDefault().asyncExec(new Runnable() {
            public void run() {
              // This is checked when the runnable runs, not when it is scheduled, so a config
              // center opened in the meantime suppresses the notification.
              if (!JRebelConfigCenter.isOpen()) {
                ConfigureJRebelNotification notification = new ConfigureJRebelNotification();
                NotificationManager.notifyIfNotOpen(notification);
              }
            }
          });
        } catch (Exception e) {
          // A failure to schedule the runnable is only logged, so start-up continues.
          log.error(e);
        }
      }
    }
  }
}
