/*
 * Adds and removes agent arguments in the genericJvmArguments attribute of WebSphere server.xml
 * files by regex edits on the raw text, so everything outside that attribute stays as written.
 * getFiles collects each server.xml under the cells/nodes/servers pattern except those of
 * nodeagent and dmgr, and fails when none is left. enable runs disable first, so repeated enables
 * leave one copy. Every jvmEntries start tag in a file is edited.
 */
package com.talnolio.serversetup.updater.modifiers;

import com.talnolio.serversetup.investigator.dsl.ServerDSLContext;
import com.talnolio.serversetup.investigator.dsl.impl.ServerDSLContextImpl;
import com.talnolio.serversetup.updater.model.Domain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebSphere profile keeps each application server's JVM arguments in the genericJvmArguments
 * attribute of the jvmEntries element of config/cells/CELL/nodes/NODE/servers/SERVER/server.xml.
 * The node agent and deployment manager are left alone.
 */
class WebSphereModifier extends AbstractModifier {

  /**
   * Matches only the start tag; \b keeps longer element names from matching.
   */
  private static final Pattern JVM_ENTRIES = Pattern.compile("<jvmEntries\\b[^>]*>");
  private static final Pattern GENERIC_ARGS = Pattern.compile("\\bgenericJvmArguments=\"([^\"]*)\"");

  @Override
  protected List<File> getFiles(ServerDSLContext ctx, Domain domain) throws IOException {
    List<File> files = new ArrayList<File>();
    for (File serverXml : new ServerDSLContextImpl(domain.location).find("config/cells/*/nodes/*/servers/*/server.xml")) {
      String server = serverXml.getParentFile().getName();
      if (!server.equals("nodeagent") && !server.equals("dmgr")) {
        files.add(serverXml);
      }
    }
    if (files.isEmpty()) {
      throw new IOException("No application server configuration (server.xml) in " + domain.location);
    }
    return files;
  }

  @Override
  protected String enable(File file, String text, AgentArgs args) throws IOException {
    if (text == null) {
      throw new IOException("No server configuration " + file);
    }
    // Escaped because it goes straight into an attribute value; a quote becomes &quot;, which
    // TOKEN keeps together as one argument.
    String added = TextEdits.escapeXml(args.joined());
    return editArguments(disable(file, text, args), value -> value.isEmpty() ? added : value + " " + added);
  }

  @Override
  protected String disable(File file, String text, AgentArgs args) {
    // Tokens are unescaped before args.isOurs sees them, matching the escaping in enable. The
    // result is never null, so a server.xml is never removed.
    return editArguments(text, value -> TextEdits.removeTokens(value, arg -> args.isOurs(TextEdits.unescapeXml(arg))));
  }

  @Override
  protected boolean isEnabled(String text, AgentArgs args) {
    Matcher tag = JVM_ENTRIES.matcher(text);
    while (tag.find()) {
      Matcher attr = GENERIC_ARGS.matcher(tag.group());
      Matcher arg = TextEdits.TOKEN.matcher(attr.find() ? attr.group(1) : "");
      while (arg.find()) {
        if (args.isAgent(TextEdits.unescapeXml(arg.group(2)))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies the edit to the attribute of every jvmEntries element; a missing attribute counts as
   * empty and is added only when the edit gives it a value.
   */
  private static String editArguments(String text, UnaryOperator<String> edit) {
    StringBuilder sb = new StringBuilder();
    int last = 0;
    Matcher tag = JVM_ENTRIES.matcher(text);
    while (tag.find()) {
      String element = tag.group();
      Matcher attr = GENERIC_ARGS.matcher(element);
      String edited;
      if (attr.find()) {
        edited = element.substring(0, attr.start(1)) + edit.apply(attr.group(1)) + element.substring(attr.end(1));
      } else {
        String value = edit.apply("");
        // A missing attribute is written right after the element name, e.g. <jvmEntries
        // xmi:id="a"> becomes <jvmEntries genericJvmArguments="v" xmi:id="a">. disable gives an
        // empty value here and leaves the tag as it was.
        edited = value.isEmpty() ? element : "<jvmEntries genericJvmArguments=\"" + value + "\"" + element.substring("<jvmEntries".length());
      }
      sb.append(text, last, tag.start()).append(edited);
      last = tag.end();
    }
    return sb.append(text.substring(last)).toString();
  }

}
