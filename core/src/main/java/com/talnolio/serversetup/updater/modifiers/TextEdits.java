package com.talnolio.serversetup.updater.modifiers;

import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Edits that add our lines to a server's files and take exactly those lines out again.
 */
final class TextEdits {

  static final String MARK = "agent set up from the IDE";

  private TextEdits() {
  }

  /**
   * The line separator the text uses; CRLF for an empty batch file.
   */
  static String newline(String text, boolean batch) {
    return text.contains("\r\n") || (text.isEmpty() && batch) ? "\r\n" : "\n";
  }

  /**
   * The text with a marked block of lines appended; comment is the script's comment word.
   */
  static String addBlock(String text, String comment, boolean batch, String... lines) {
    String nl = newline(text, batch);
    StringBuilder sb = new StringBuilder(text);
    if (!text.isEmpty() && !text.endsWith("\n")) {
      sb.append(nl);
    }
    sb.append(comment).append(" >>> ").append(MARK).append(nl);
    for (String line : lines) {
      sb.append(line).append(nl);
    }
    return sb.append(comment).append(" <<< ").append(MARK).append(nl).toString();
  }

  static boolean hasBlock(String text) {
    return text.contains(" >>> " + MARK);
  }

  /**
   * The text without the marked block (its lines and their line ends).
   */
  static String removeBlock(String text) {
    Matcher m = Pattern.compile("(?m)^[^\\r\\n]* >>> " + MARK + "(?s:.*?) <<< " + MARK + "[^\\r\\n]*(\\r?\\n)?").matcher(text);
    return m.find() ? text.substring(0, m.start()) + text.substring(m.end()) : text;
  }

  /**
   * A JVM argument in a list separated by whitespace; it may be quoted, as XML text too.
   */
  static final Pattern TOKEN = Pattern.compile("(\\s*)(&quot;.*?&quot;|\"[^\"]*\"|\\S+)");

  /**
   * Removes every token that matches, with the whitespace before it.
   */
  static String removeTokens(String text, Predicate<String> matches) {
    Matcher m = TOKEN.matcher(text);
    StringBuilder sb = new StringBuilder();
    int last = 0;
    while (m.find()) {
      if (matches.test(m.group(2))) {
        sb.append(text, last, m.start());
        // a leading token takes the whitespace after it instead
        last = m.start() == 0 && m.group(1).isEmpty() ? skipSpaces(text, m.end()) : m.end();
      }
    }
    return sb.append(text.substring(last)).toString();
  }

  private static int skipSpaces(String text, int i) {
    while (i < text.length() && text.charAt(i) == ' ') {
      i++;
    }
    return i;
  }

  static String escapeXml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  static String unescapeXml(String s) {
    return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
  }

}
