package org.zeroturnaround.jrebel.ide.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.zeroturnaround.jrebel.client.common.JRebelCommon;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * Keeps a copy of a project's agent configuration file when it is removed, outside the project
 * (in the user's agent folder), so that turning the feature on again brings the old file back.
 */
public class RebelConfBackupUtil {

  public enum Xml {
    REBEL_REMOTE_XML("rebel-remote.xml");

    private final String fileName;

    Xml(String fileName) {
      this.fileName = fileName;
    }
  }

  public enum Product {
    ECLIPSE
  }

  private static final Log log = Log.getInstance(RebelConfBackupUtil.class);

  /** Copies the file to the project's backup folder; a failure is only logged. */
  public static void backup(File projectRoot, File file, Product product) {
    try {
      File dir = backupDir(projectRoot, product);
      Files.createDirectories(dir.toPath());
      Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    } catch (IOException e) {
      log.error("Could not back up {}", file, e);
    }
  }

  /**
   * Moves the project's backup of the file into the target folder. False when there is no backup
   * or it could not be restored.
   */
  public static boolean restore(File projectRoot, File targetFolder, Xml xml, Product product) {
    File backup = new File(backupDir(projectRoot, product), xml.fileName);
    if (!backup.isFile()) {
      return false;
    }
    try {
      Files.createDirectories(targetFolder.toPath());
      Files.move(backup.toPath(), new File(targetFolder, xml.fileName).toPath(), StandardCopyOption.REPLACE_EXISTING);
      return true;
    } catch (IOException e) {
      log.error("Could not restore {}", backup, e);
      return false;
    }
  }

  private static File backupDir(File projectRoot, Product product) {
    String project = SystemUtils.ensurePathAndURLSafeName(projectRoot.getAbsolutePath());
    return new File(JRebelCommon.getUserHomeDir(), "backup/" + product.name().toLowerCase() + "/" + project);
  }
}
