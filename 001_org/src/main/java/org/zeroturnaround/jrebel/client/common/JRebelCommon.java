/*
 * Builds the .jrebel folder path under the user.home system property, without creating it.
 */
package org.zeroturnaround.jrebel.client.common;

import java.io.File;

public class JRebelCommon {

  private static final String USER_HOME_JREBEL_DIR = ".jrebel";

  public static File getUserHomeDir() {
    return new File(System.getProperty("user.home"), USER_HOME_JREBEL_DIR);
  }
}
