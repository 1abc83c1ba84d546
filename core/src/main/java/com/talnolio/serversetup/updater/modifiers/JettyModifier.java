package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.zeroturnaround.common.util.EnvironmentUtil;

/**
 * Jetty starts as java -jar start.jar, with no environment file every version reads: the agent
 * comes with new start scripts beside start.jar, run with the selected JVM (java from the PATH when
 * none is selected). Taking the agent out removes them.
 */
class JettyModifier extends AbstractModifier {

  static final String SCRIPT = "start-with-agent";

  @Override
  protected List<File> getFiles(ServerDSLContext ctx, Domain domain) {
    File sh = ctx.file(SCRIPT + ".sh");
    File cmd = ctx.file(SCRIPT + ".cmd");
    // the script for this system first: the wizard names the first new one
    return EnvironmentUtil.isWindows() ? Arrays.asList(cmd, sh) : Arrays.asList(sh, cmd);
  }

  @Override
  protected String enable(File file, String text, AgentArgs args) {
    boolean batch = ScriptModifier.isBatch(file);
    String java = args.javaExe;
    if (batch) {
      return "@echo off\r\n" + TextEdits.addBlock("", "rem", true, "cd /d \"%~dp0\"",
          "\"" + java + "\" " + args.joined() + " %JAVA_OPTIONS% -jar start.jar %*");
    }
    return "#!/bin/sh\n" + TextEdits.addBlock("", "#", false, "cd \"$(dirname \"$0\")\" || exit 1",
        "exec \"" + java + "\" " + args.joined() + " $JAVA_OPTIONS -jar start.jar \"$@\"");
  }

  @Override
  protected String disable(File file, String text, AgentArgs args) {
    return TextEdits.hasBlock(text) ? null : text;
  }

  @Override
  protected boolean isEnabled(String text, AgentArgs args) {
    return TextEdits.hasBlock(text);
  }

  @Override
  protected boolean isLaunchScript(File file) {
    return true;
  }

}
