/*
 * Edits a Liberty jvm.options text line by line: enable and disable drop every line args.isOurs
 * accepts, enable then appends each of args.getArgs() on a line of its own, and isEnabled looks
 * for a line args.isAgent accepts. Kept lines are copied with their own line ends.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Liberty server reads its JVM arguments from jvm.options in its folder, one per line. A
 * jvm.options that only held ours is removed again.
 */
class LibertyModifier extends AbstractModifier {

  /**
   * Group 1 is one line and group 2 its LF or CRLF, or nothing for a last line that has no line
   * end.
   */
  private static final Pattern LINE = Pattern.compile("(?m)^([^\\r\\n]*)(\\r?\\n|$)");

  @Override
  protected List<File> getFiles(ServerDSLContext ctx, Domain domain) {
    return Collections.singletonList(new File(domain.location, "jvm.options"));
  }

  @Override
  protected String enable(File file, String text, AgentArgs args) {
    String rest = text == null ? "" : removeLines(text, args);
    String nl = TextEdits.newline(rest, false);
    StringBuilder sb = new StringBuilder(rest);
    // A last line without a line end, such as "-Xmx1g", first gets one so that the first added
    // argument starts a new line.
    if (!rest.isEmpty() && !rest.endsWith("\n")) {
      sb.append(nl);
    }
    for (String arg : args.getArgs()) {
      sb.append(arg).append(nl);
    }
    return sb.toString();
  }

  @Override
  protected String disable(File file, String text, AgentArgs args) {
    String rest = removeLines(text, args);
    // Null only when something was removed and nothing but blanks remains; a blank file that held
    // none of our lines comes back unchanged.
    return rest.trim().isEmpty() && !rest.equals(text) ? null : rest;
  }

  @Override
  protected boolean isEnabled(String text, AgentArgs args) {
    Matcher m = LINE.matcher(text);
    // The empty match at the end of the text, after the last line end or in empty text, ends the
    // loop, so no empty line is tested.
    while (m.find() && m.end() > m.start()) {
      if (args.isAgent(m.group(1).trim())) {
        return true;
      }
    }
    return false;
  }

  private static String removeLines(String text, AgentArgs args) {
    StringBuilder sb = new StringBuilder();
    Matcher m = LINE.matcher(text);
    while (m.find() && m.end() > m.start()) {
      if (!args.isOurs(m.group(1).trim())) {
        sb.append(m.group());
      }
    }
    return sb.toString();
  }

}
