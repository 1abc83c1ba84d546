package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Kinds whose start script reads an environment file: the agent goes into a marked block at the
 * end of that file, which sets the variable of JVM options the start script passes on. An
 * environment file that only held the block is removed again.
 */
class ScriptModifier extends AbstractModifier {

  private final String variable;
  private final String[] scripts;

  /**
   * @param scripts pairs of a start script and the environment file it reads, relative to the
   *          domain folder; a pair applies when its start script exists
   */
  ScriptModifier(String variable, String... scripts) {
    this.variable = variable;
    this.scripts = scripts;
  }

  @Override
  protected List<File> getFiles(ServerDSLContext ctx, Domain domain) throws IOException {
    List<File> files = new ArrayList<File>();
    for (int i = 0; i < scripts.length; i += 2) {
      if (new File(domain.location, scripts[i]).isFile()) {
        files.add(new File(domain.location, scripts[i + 1]));
      }
    }
    if (files.isEmpty()) {
      throw new IOException("No start script " + scripts[0] + " in " + domain.location);
    }
    return files;
  }

  @Override
  protected String enable(File file, String text, AgentArgs args) {
    boolean batch = isBatch(file);
    String line = batch ? "set \"" + variable + "=%" + variable + "% " + args.joined() + "\""
        : variable + "=\"$" + variable + " " + args.joined().replace("\"", "\\\"") + "\"";
    return TextEdits.addBlock(text == null ? "" : TextEdits.removeBlock(text), batch ? "rem" : "#", batch, line);
  }

  @Override
  protected String disable(File file, String text, AgentArgs args) {
    String rest = TextEdits.removeBlock(text);
    return rest.trim().isEmpty() && TextEdits.hasBlock(text) ? null : rest;
  }

  @Override
  protected boolean isEnabled(String text, AgentArgs args) {
    return TextEdits.hasBlock(text);
  }

  static boolean isBatch(File file) {
    return file.getName().endsWith(".bat") || file.getName().endsWith(".cmd");
  }

}
