package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.zeroturnaround.eclipse.jrebel.JRebel;
import org.zeroturnaround.jrebel.client.spi.ProgressMonitor;

/**
 * Sets the agent up in the start scripts or configuration files of one server kind, and takes it
 * out again. A kind names the files that carry the JVM arguments and how to edit them.
 */
public abstract class AbstractModifier {

  /**
   * Plans the changes that start the domain with the agent (enable) or without it. Nothing is
   * written; SimpleUpdater applies the list.
   *
   * @param props extra system properties to pass with the agent
   * @throws IOException when a file cannot be read, or the server lacks the file to edit
   */
  public List<ChangedFile> setJRebelEnabled(ServerDSLContext ctx, Domain domain, JRebel jrebel, boolean enable, Properties props,
      ProgressMonitor monitor) throws IOException {
    AgentArgs args = new AgentArgs(jrebel, domain, props, enable);
    List<ChangedFile> changes = new ArrayList<ChangedFile>();
    for (File file : getFiles(ctx, domain)) {
      String current = file.isFile() ? ChangedFile.read(file) : null;
      String updated = enable ? enable(file, current, args) : current == null ? null : disable(file, current, args);
      if (updated == null && current != null) {
        changes.add(ChangedFile.removal(file));
      } else if (updated != null && current == null) {
        changes.add(ChangedFile.added(file, updated, isLaunchScript(file)));
      } else if (updated != null && !updated.equals(current)) {
        changes.add(ChangedFile.modified(file, updated, isLaunchScript(file)));
      }
    }
    return changes;
  }

  /**
   * Whether the domain's files start it with the agent.
   */
  public boolean isJRebelEnabled(Domain domain, JRebel jrebel) throws IOException {
    AgentArgs args = new AgentArgs(jrebel, domain, new Properties(), false);
    for (File file : getFiles(new ServerDSLContextImpl(domain.containerInfo.getRoot()), domain)) {
      if (file.isFile() && isEnabled(ChangedFile.read(file), args)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The files that carry the JVM arguments, whether they exist yet or not.
   */
  protected abstract List<File> getFiles(ServerDSLContext ctx, Domain domain) throws IOException;

  /**
   * The file's text with the agent set up; text is null when the file does not exist.
   */
  protected abstract String enable(File file, String text, AgentArgs args) throws IOException;

  /**
   * The file's text without the agent, or null when the file is to go.
   */
  protected abstract String disable(File file, String text, AgentArgs args);

  protected abstract boolean isEnabled(String text, AgentArgs args);

  /**
   * Whether the file is a script the user starts the server with.
   */
  protected boolean isLaunchScript(File file) {
    return false;
  }

}
