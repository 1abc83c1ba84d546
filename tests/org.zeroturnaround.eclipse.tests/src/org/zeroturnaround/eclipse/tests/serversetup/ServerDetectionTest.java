/*
 * Checks how server folders are recognised. detect() runs the rule solver on one folder and
 * requires exactly one container, whose type, version text and domains the tests then inspect.
 * ContainerSearcher walks a whole folder tree and returns each server root it finds. Further tests
 * cover a folder that matches nothing, an excluded root and a cancelled progress monitor.
 */
package org.zeroturnaround.eclipse.tests.serversetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.serversetup.ide.search.ContainerSearcher;
import com.talnolio.serversetup.investigator.RuleSolver;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.investigator.dsl.ContainerType;
import com.talnolio.serversetup.investigator.dsl.ServerRuleSet;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;
import com.talnolio.serversetup.updater.modifiers.ModifierFactory;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

public class ServerDetectionTest extends ServerLayouts {

  @Test
  public void tomcatIsOneServerWithOneDomain() {
    File root = tomcat(dir);
    ContainerInfo info = detect(root);
    assertEquals("Tomcat 9.0.85", info.toString());
    // A server that is not domain-based yields one domain located at the server root, with no Java
    // selected.
    assertFalse(info.getType().isDomainBased());
    List<Domain> domains = Domains.getDomains(info);
    assertEquals(1, domains.size());
    assertEquals(root, domains.get(0).location);
    assertFalse(domains.get(0).selectedJavaHome.isDefined());
    // The modifier factory must make a modifier for this type, since planning changes starts from
    // one.
    assertNotNull(ModifierFactory.getInstance().make(info));
  }

  @Test
  public void glassFishDomainsAndTheirJava() {
    ContainerInfo info = detect(glassfish(dir));
    assertEquals(ContainerType.GLASSFISH, info.getType());
    assertTrue(info.getType().isDomainBased());
    List<Domain> domains = Domains.getDomains(info);
    // In this layout domain1 is listed before domain2.
    assertEquals("domain1", domains.get(0).location.getName());
    assertEquals("domain2", domains.get(1).location.getName());
    // domain2's selected Java comes from AS_JAVA in asenv.conf, which glassfish() sets to this
    // JVM's java.home.
    JavaHomeJVM java = (JavaHomeJVM) domains.get(1).selectedJavaHome.get();
    assertEquals(new File(System.getProperty("java.home")), java.javaHome);
  }

  @Test
  public void folderWithoutServer() {
    // A lone catalina.sh, without the other files tomcat() writes, matches no server: solve
    // returns false and the info list stays empty.
    write(dir, "bin/catalina.sh", "");
    RuleSolver solver = new RuleSolver(dir, new ServerRuleSet[0]);
    assertFalse(solver.solve());
    assertTrue(solver.getContainerInfo().isEmpty());
  }

  @Test
  public void searchFindsEveryServerUnderAFolder() {
    File tomcat = tomcat(new File(dir, "a/tomcat"));
    File glassfish = glassfish(new File(dir, "b/glassfish7"));
    // A folder holding only a text file must not be reported.
    write(dir, "c/notes.txt", "");
    List<ContainerInfo> found = new ContainerSearcher().searchFolderForServers(dir, Collections.<File> emptySet(), ProgressMonitor.NONE);
    assertEquals(2, found.size());
    // Results come back in the order of their folders, a before b.
    assertEquals(tomcat, found.get(0).getRoot());
    assertEquals(glassfish, found.get(1).getRoot());

    // A root in the excluded set is skipped, leaving only the other server.
    found = new ContainerSearcher().searchFolderForServers(dir, Set.of(tomcat), ProgressMonitor.NONE);
    assertEquals(1, found.size());
    assertEquals(glassfish, found.get(0).getRoot());
  }

  @Test
  public void searchStopsWhenCancelled() {
    tomcat(new File(dir, "a/tomcat"));
    // This monitor reports cancellation from the start, so the search must return nothing even
    // though a server is present.
    ProgressMonitor cancelled = new ProgressMonitor() {
      public boolean isCanceled() {
        return true;
      }

      public void subTask(String name) {
      }
    };
    assertTrue(new ContainerSearcher().searchFolderForServers(dir, Collections.<File> emptySet(), cancelled).isEmpty());
  }

}
