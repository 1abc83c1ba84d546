/*
 * Runs three demonstrations in turn, printing each result to standard output, and writes every
 * file they need into one temporary directory. The first builds a faces lifecycle and runs one
 * context through it twice, rewriting the configuration file between the runs. The second writes a
 * class file and resolves its URL to a JavaFileObject. The third builds an archive and a bean
 * archive over a module directory, then scans them, rescans them after another class file is
 * added, and registers the bean archive in a deployment. All work on these classes goes through
 * static helpers of the test classes.
 */
package org.zeroturnaround.javarebel.demo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.faces.context.FacesContext;
import javax.faces.lifecycle.Lifecycle;
import javax.tools.JavaFileObject;

import org.zeroturnaround.javarebel.integration.jasper.cbp.JspJavaFileObjectResolverCBPTest;
import org.zeroturnaround.javarebel.weld.JrBeanDeploymentArchive;
import org.zeroturnaround.jrebel.mojarra.cbp.LifecycleImplCBPTest;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpBeanDeploymentArchive;
import org.zeroturnaround.jrebel.weld2.websphere.JrWlpRescanner;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.WlpProcessorsTest;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.app.First;
import org.zeroturnaround.jrebel.weld2.websphere.cbp.app.Second;

import com.ibm.ws.cdi.impl.weld.WebSphereBeanDeploymentArchive;

/**
 * Plays the agent for the agent-side parts: loads each target class through a class loader that
 * applies the part's processor as the class loads, then shows what the inserted code does.
 */
public class AgentSideDemo {

  public static void main(String[] args) throws Exception {
    // Holds faces-config.xml, Foo.class and the copied class files, and nothing here deletes it.
    Path dir = Files.createTempDirectory("agent-demo");

    // getImplementationVersion gives null when the jar manifest has no version, and then "null" is
    // printed.
    System.out.println("Mojarra " + FacesContext.class.getPackage().getImplementationVersion() + " LifecycleImpl, loaded with LifecycleImplCBP (019):");
    File config = dir.resolve("faces-config.xml").toFile();
    LifecycleImplCBPTest.writeConfig(config, LifecycleImplCBPTest.First.class);
    Lifecycle lifecycle = LifecycleImplCBPTest.newLifecycle();
    // The same listener type that the file names is also added directly, on top of what the
    // configuration declares.
    lifecycle.addPhaseListener(new LifecycleImplCBPTest.First());
    FacesContext context = LifecycleImplCBPTest.facesContext(config);
    lifecycle.execute(context);
    System.out.println("  request 1, listener per phase: " + LifecycleImplCBPTest.seen);
    LifecycleImplCBPTest.writeConfig(config, LifecycleImplCBPTest.Second.class);
    // Clearing the record after the first print means the second print shows only what the second
    // request saw.
    LifecycleImplCBPTest.seen.clear();
    System.out.println("  faces-config.xml now declares " + LifecycleImplCBPTest.Second.class.getSimpleName() + " instead");
    // The same lifecycle and context are reused, so any change in listeners can only come from the
    // rewritten file.
    lifecycle.execute(context);
    System.out.println("  request 2, listener per phase: " + LifecycleImplCBPTest.seen + " (the new file took effect after phase 1)");

    System.out.println("Liferay JspJavaFileObjectResolver (stand-in), loaded with JspJavaFileObjectResolverCBP (017):");
    // Only the length of these bytes is printed, so a count of 3 shows that the returned object
    // reads the file just written.
    URL classFile = Files.write(dir.resolve("Foo.class"), new byte[] { 1, 2, 3 }).toUri().toURL();
    JavaFileObject file = JspJavaFileObjectResolverCBPTest.resolve(classFile);
    System.out.println("  " + classFile + " -> " + file.getClass().getSimpleName() + " reading " + file.openInputStream().readAllBytes().length + " bytes");

    System.out.println("WebSphere Liberty CDI classes (stand-ins), loaded with the three processors of 020:");
    // The archive, bean archive and deployment are made through this loader, so they are held as
    // Object and called reflectively. The casts below succeed only if those objects implement the
    // interfaces as this class sees them.
    ClassLoader loader = WlpProcessorsTest.newLoader();
    // First is copied before the archive is built, so the initial scan finds it.
    WlpProcessorsTest.copyClass(dir, First.class);
    Object archive = WlpProcessorsTest.archive(loader, dir);
    Object bda = WlpProcessorsTest.bda(loader, archive);
    ((JrWlpBeanDeploymentArchive) bda).setRescanner((JrWlpRescanner) archive);
    WlpProcessorsTest.call(bda, "scan");
    System.out.println("  JAX-RS classes of the module: " + ((JrWlpRescanner) archive).getJaxrsClasses());
    // Second arrives only after the first scan, so it is the class file that is new to the rescan
    // below.
    WlpProcessorsTest.copyClass(dir, Second.class);
    ((JrBeanDeploymentArchive) bda).jrRescan();
    System.out.println("  a class file was added; bean archive rescan, added classes: " + ((JrBeanDeploymentArchive) bda).getChanges().addedClasses);
    // DEPLOYMENT names a class that is loaded through the same loader and built with its public
    // no-argument constructor.
    Object deployment = loader.loadClass(WlpProcessorsTest.DEPLOYMENT).getConstructor().newInstance();
    WlpProcessorsTest.call(deployment, "addBeanDeploymentArchive", (WebSphereBeanDeploymentArchive) bda);
    // print rather than println keeps the two isCDIEnabled results, before and after
    // enableReloading, on one line.
    System.out.print("  CDI enabled for the application (no beans.xml): " + WlpProcessorsTest.call(deployment, "isCDIEnabled"));
    ((JrWlpBeanDeploymentArchive) bda).enableReloading();
    System.out.println(", once the archive is rescannable: " + WlpProcessorsTest.call(deployment, "isCDIEnabled"));
  }

}
