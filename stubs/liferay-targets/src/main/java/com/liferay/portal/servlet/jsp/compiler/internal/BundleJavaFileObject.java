/*
 * Stand-in for Liferay (no registry serves it), for the agent-side processor of 017:
 * a class file that a bundle serves.
 */
package com.liferay.portal.servlet.jsp.compiler.internal;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import javax.tools.SimpleJavaFileObject;

public class BundleJavaFileObject extends SimpleJavaFileObject {

  private final URL url;
  private final String className;

  public BundleJavaFileObject(URL url, String className) {
    super(toURI(url), Kind.CLASS);
    this.url = url;
    this.className = className;
  }

  private static java.net.URI toURI(URL url) {
    try {
      return url.toURI();
    } catch (URISyntaxException e) {
      throw new IllegalArgumentException(url.toString(), e);
    }
  }

  @Override
  public String getName() {
    return className;
  }

  @Override
  public InputStream openInputStream() throws IOException {
    return url.openStream();
  }

}
