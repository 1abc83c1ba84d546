package org.zeroturnaround.eclipse.tests.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.Either;
import org.zeroturnaround.eclipse.RebelPlugin;
import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.eclipse.jrebel.LicenseInfoHelper;
import org.zeroturnaround.eclipse.jrebel.events.JRebelActivationChangedEvent;
import org.zeroturnaround.eclipse.jrebel.events.JRebelServiceChangeAdapter;
import org.zeroturnaround.eclipse.util.LicenseStatusProvider;
import org.zeroturnaround.javarebel.Licensing.SDKLicenseInfo;
import org.zeroturnaround.jrebel.client.licensing.JRebelLicensing;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.TrialRegistrationFormData;
import org.zeroturnaround.jrebel.client.licensing.Watcher;

/** The licence check refuses; these follow what the activation screens get back. */
public class LicensingTest {

  private final JRebelLicensing licensing = JRebel.getEmbeddedLicensing();

  @Test
  public void reportsNoLicence() {
    LicensingStatus status = licensing.getLicensingStatus();
    assertFalse(status.isValid());
    assertNull(status.license);
    assertTrue(status.hasError());
    assertFalse(LicenseStatusProvider.getInstance().hasLicense());
  }

  @Test
  public void wellFormedTrialRegistrationIsSentAndRefusedWithAShowableMessage() {
    Either<String, SDKLicenseInfo> result = licensing.registerTrial(
        new TrialRegistrationFormData("Ann", "Lee", "ann.lee@example.com", "+1 555 0100", "Acme", null));
    assertTrue(result.getLeft().contains("ann.lee@example.com"));
    assertFalse(result.getLeft().contains("Exception"));

    List<JRebelActivationChangedEvent> events = new ArrayList<JRebelActivationChangedEvent>();
    JRebelServiceChangeAdapter listener = new JRebelServiceChangeAdapter() {
      @Override
      public void rebelActivationChanged(JRebelActivationChangedEvent event) {
        events.add(event);
      }
    };
    RebelPlugin.getJRebelService().addListener(listener);
    try {
      LicensingStatus shown = LicenseInfoHelper.handleActivationResult(result, this);
      assertEquals(result.getLeft(), shown.error);
      assertFalse(shown.isValid());
      assertTrue(events.isEmpty());
    } finally {
      RebelPlugin.getJRebelService().removeListener(listener);
    }
  }

  @Test
  public void activationCodeLicenceFileAndLicenceServerAreRefused() throws IOException {
    File file = File.createTempFile("jrebel", ".lic");
    file.deleteOnExit();
    Files.write(file.toPath(), "licence text".getBytes());
    assertTrue(licensing.activateLicenseToken("ABCD-1234-EFGH").isLeft());
    assertTrue(licensing.activateLicenseFile(file).getLeft().contains(file.getName()));
    assertTrue(licensing.activateLicenseToken("https://licenses.example/team", "ann.lee@example.com").getLeft()
        .contains("licenses.example"));
  }

  @Test
  public void checkLicenseFailsSoTheConfigurationCentreOpensActivation() {
    assertTrue(LicenseInfoHelper.checkLicense().isLeft());
  }

  @Test
  public void watcherTellsItsListenersOfAChangedStatus() {
    List<LicensingStatus> seen = new ArrayList<LicensingStatus>();
    Watcher.Listener listener = seen::add;
    licensing.getLicensingStatus();
    Watcher.listenForLicenseChange(listener);
    try {
      licensing.activateLicenseToken("WRONG-CODE");
      licensing.activateLicenseToken("WRONG-CODE");
      assertEquals(1, seen.size());
      assertEquals(Watcher.getLastLicensingStatus(), seen.get(0));
      licensing.getLicensingStatus();
      assertEquals(2, seen.size());
    } finally {
      Watcher.removeLicenseChangeListener(listener);
    }
  }
}
