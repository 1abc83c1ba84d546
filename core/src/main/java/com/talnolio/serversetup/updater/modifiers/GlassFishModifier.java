/*
 * Adds the agent's JVM options to a GlassFish domain's config/domain.xml and removes them again.
 * enable first runs disable, so enabling twice does not duplicate options. It then inserts one
 * jvm-options line per argument right after each opening java-config tag, indented like the line
 * that follows the tag. disable and isEnabled unescape each option's XML before asking AgentArgs
 * whether it is one of the agent's.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A GlassFish domain keeps its JVM arguments in config/domain.xml, one jvm-options element each
 * inside every java-config: ours go on lines of their own at the top of each java-config.
 */
class GlassFishModifier extends AbstractModifier {

  private static final Pattern JAVA_CONFIG = Pattern.compile("<java-config\\b[^>]*?(/?)>");
  private static final Pattern OPTION = Pattern.compile("<jvm-options>([^<]*)</jvm-options>");
  /**
   * The match includes the line break and indentation before the element, so removing a match
   * removes the whole line.
   */
  private static final Pattern OPTION_LINE = Pattern.compile("\\r?\\n[ \\t]*" + OPTION.pattern());

  @Override
  protected List<File> getFiles(ServerDSLContext ctx, Domain domain) {
    return Collections.singletonList(new File(domain.location, "config/domain.xml"));
  }

  @Override
  protected String enable(File file, String text, AgentArgs args) throws IOException {
    if (text == null) {
      throw new IOException("No domain configuration " + file);
    }
    text = disable(file, text, args);
    String nl = TextEdits.newline(text, false);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    Matcher m = JAVA_CONFIG.matcher(text);
    while (m.find()) {
      // Group 1 is "/" for a self-closing java-config, which cannot hold options and is left
      // alone.
      if (m.group(1).isEmpty()) {
        sb.append(text, last, m.end());
        String indent = indentOfNextLine(text, m.end());
        for (String arg : args.getArgs()) {
          sb.append(nl).append(indent).append("<jvm-options>").append(TextEdits.escapeXml(arg)).append("</jvm-options>");
        }
        last = m.end();
      }
    }
    // last stays 0 only when no open java-config tag was found, because m.end() is always positive
    // after a match.
    if (last == 0) {
      throw new IOException("No java-config in " + file);
    }
    return sb.append(text.substring(last)).toString();
  }

  @Override
  protected String disable(File file, String text, AgentArgs args) {
    StringBuilder sb = new StringBuilder();
    int last = 0;
    Matcher m = OPTION_LINE.matcher(text);
    while (m.find()) {
      // Only options AgentArgs claims are dropped; the user's own options stay.
      if (args.isOurs(TextEdits.unescapeXml(m.group(1)))) {
        sb.append(text, last, m.start());
        last = m.end();
      }
    }
    return sb.append(text.substring(last)).toString();
  }

  @Override
  protected boolean isEnabled(String text, AgentArgs args) {
    Matcher m = OPTION.matcher(text);
    while (m.find()) {
      // Only the agent option counts here, so leftover -D options alone do not make the domain
      // enabled.
      if (args.isAgent(TextEdits.unescapeXml(m.group(1)))) {
        return true;
      }
    }
    return false;
  }

  private static String indentOfNextLine(String text, int from) {
    Matcher m = Pattern.compile("\\n([ \\t]*)").matcher(text);
    // For text "\n        <jvm-options>" after the tag this gives eight spaces; it gives "" when
    // no line break follows.
    return m.find(from) ? m.group(1) : "";
  }

}
