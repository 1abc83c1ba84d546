/*
 * Checks that ExternalServerStore writes detected servers and their domains to an XML file and
 * reads back the same container type, root, domain locations and Java choices. A store over a file
 * that does not exist yet loads as an empty list. The test adds to that list, saves it and loads
 * it again through a new store.
 */
package org.zeroturnaround.eclipse.tests.serversetup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.serversetup.ide.store.ExternalServerStore;
import com.talnolio.serversetup.ide.store.ServerWithDomains;
import com.talnolio.serversetup.investigator.dsl.ContainerInfo;
import com.talnolio.serversetup.updater.model.Domain;
import com.talnolio.serversetup.updater.model.Domains;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.jvm.JavaHomeJVM;
import org.zeroturnaround.common.jvm.JavaVM;

public class ExternalServerStoreTest extends ServerLayouts {

  @Test
  public void serversXmlRoundTrip() {
    File xml = new File(dir, ".jrebel/servers.xml");
    List<ServerWithDomains> servers = new ExternalServerStore(xml).load();
    // The folder is new for each test, so the file is absent. The list that load returns must
    // accept the add below.
    assertTrue(servers.isEmpty());

    ContainerInfo info = detect(glassfish(new File(dir, "glassfish7")));
    List<Domain> domains = Domains.getDomains(info);
    // Domain 0 gets no selected Java and domain 1 an explicit executable, so both kinds of choice
    // go through the save and the load.
    domains.get(0).selectedJavaHome = Maybe.none();
    domains.get(1).selectedJavaHome = Maybe.some(new JavaVM("/usr/bin/java"));
    servers.add(new ServerWithDomains(info, domains));
    new ExternalServerStore(xml).save(servers);

    ServerWithDomains loaded = new ExternalServerStore(xml).load().get(0);
    assertEquals(info.getType(), loaded.info.getType());
    assertEquals(info.getRoot(), loaded.info.getRoot());
    assertEquals(domains.get(1).location, loaded.domains.get(1).location);
    // An unset selection must stay unset after reloading rather than being filled from the
    // detected Java.
    assertFalse(loaded.domains.get(0).selectedJavaHome.isDefined());
    // Domain 0 still reports a detected Java home after reloading, equal to this JVM's java.home,
    // which glassfish() writes into asenv.conf.
    assertEquals(System.getProperty("java.home"), ((JavaHomeJVM) loaded.domains.get(0).detectedJavaHome.get()).javaHome.getPath());
    assertEquals("/usr/bin/java", loaded.domains.get(1).selectedJavaHome.get().pathToJavaExe());
  }

}
