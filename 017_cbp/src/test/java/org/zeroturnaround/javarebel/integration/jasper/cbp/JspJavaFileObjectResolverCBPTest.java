/*
 * Checks that the processor makes Liferay's JSP resolver return a readable object for a class file
 * at a file: URL, where the unprocessed resolver returns null. resolve loads the resolver through
 * a ProcessingClassLoader that applies the processor, then calls getJavaFileObject reflectively.
 * Reflection is needed because the processed class is defined by that other loader and cannot be
 * used as the test's own type.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import javax.tools.JavaFileObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.zeroturnaround.javarebel.agent.ProcessingClassLoader;

import com.liferay.portal.servlet.jsp.compiler.internal.JspJavaFileObjectResolver;

/**
 * Also used by the example program (examples/agent-demo).
 */
public class JspJavaFileObjectResolverCBPTest {

  static final String TARGET = "com.liferay.portal.servlet.jsp.compiler.internal.JspJavaFileObjectResolver";

  /**
   * Loads the resolver with the processor applied and asks it for a class file at a file: URL.
   */
  public static JavaFileObject resolve(URL url) throws Exception {
    ClassLoader loader = new ProcessingClassLoader(JspJavaFileObjectResolverCBPTest.class.getClassLoader(),
        Map.of(TARGET, new JspJavaFileObjectResolverCBP()), TARGET);
    Object resolver = loader.loadClass(TARGET).getConstructor().newInstance();
    return (JavaFileObject) resolver.getClass().getMethod("getJavaFileObject", URL.class, String.class).invoke(resolver, url, "a.Foo");
  }

  @Test
  void classFilesAtFileUrlsAreReadLikeBundleOnes(@TempDir Path dir) throws Exception {
    // Writes the three bytes 1, 2, 3 to Foo.class in a temporary folder and takes its file: URL.
    URL url = Files.write(dir.resolve("Foo.class"), new byte[] { 1, 2, 3 }).toUri().toURL();
    assertNull(new JspJavaFileObjectResolver().getJavaFileObject(url, "a.Foo"));
    // The same three bytes must come back through the processed resolver's input stream.
    assertArrayEquals(new byte[] { 1, 2, 3 }, resolve(url).openInputStream().readAllBytes());
  }

}
