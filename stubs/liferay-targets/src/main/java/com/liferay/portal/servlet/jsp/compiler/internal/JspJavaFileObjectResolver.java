/*
 * Stand-in for Liferay (no registry serves it), for the agent-side processor of 017:
 * finds the class files a JSP compiles against.
 */
package com.liferay.portal.servlet.jsp.compiler.internal;

import java.net.URL;

import javax.tools.JavaFileObject;

public class JspJavaFileObjectResolver {

  /**
   * The class file at resourceURL as the compiler reads it, or null for a kind of URL it does not
   * read (it reads classes that bundles serve).
   */
  public JavaFileObject getJavaFileObject(URL resourceURL, String className) {
    String protocol = resourceURL.getProtocol();
    if ("bundle".equals(protocol) || "bundleresource".equals(protocol)) {
      return new BundleJavaFileObject(resourceURL, className);
    }
    return null;
  }

}
