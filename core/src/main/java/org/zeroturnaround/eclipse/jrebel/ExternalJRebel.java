package org.zeroturnaround.eclipse.jrebel;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * The agent jar the user picked on the Advanced tab.
 */
public class ExternalJRebel extends JRebel {

  /**
   * The jar named by the preference PREF_JAR_PATH.
   * 
   * @throws IllegalArgumentException when that file is not an agent jar
   */
  public ExternalJRebel() {
    this(new File(RebelPlugin.getDefault().getPreferenceStore().getString(PREF_JAR_PATH).trim()));
  }

  /**
   * @throws IllegalArgumentException when the file is not an agent jar
   */
  public ExternalJRebel(File jrebelJar) {
    super(validate(jrebelJar), false);
  }

  /**
   * An agent jar is a readable jar whose manifest names a Premain-Class.
   */
  static File validate(File jar) {
    if (jar == null || !jar.isFile()) {
      throw new IllegalArgumentException("No such file: " + jar);
    }
    try (JarFile jarFile = new JarFile(jar)) {
      Manifest manifest = jarFile.getManifest();
      if (manifest == null || manifest.getMainAttributes().getValue("Premain-Class") == null) {
        throw new IllegalArgumentException(jar + " is not an agent jar");
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(jar + " is not a jar", e);
    }
    return jar;
  }

}
