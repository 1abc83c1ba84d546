package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgMatcher;

/**
 * Arguments in one line, separated by blanks, with double quotes around arguments that hold
 * blanks. Changes cut the dropped arguments out of the text and keep the rest of it as written.
 */
public class StringArgStore implements IArgStore {

  private final String args;
  private final ArgFormatter formatter;
  private final boolean prepend;
  private final List<int[]> spans = new ArrayList<int[]>();
  private final List<String> values = new ArrayList<String>();

  /**
   * @param formatter how added arguments are written
   * @param prepend whether added arguments go in front of the others, else after them
   */
  public StringArgStore(String args, ArgFormatter formatter, boolean prepend) {
    this.args = args == null ? "" : args;
    this.formatter = formatter;
    this.prepend = prepend;
    tokenize();
  }

  public String original() {
    return args;
  }

  public Maybe<String> findFirst(ArgMatcher matcher) {
    return Maybe.fromNullable(values.stream().filter(matcher::matches).findFirst().orElse(null));
  }

  /**
   * The text after the changes.
   */
  public String preview(ArgChanges changes) {
    StringBuilder kept = new StringBuilder(args);
    for (int i = values.size() - 1; i >= 0; i--) {
      if (changes.drops(values.get(i))) {
        int[] span = spans.get(i);
        int end = span[1];
        while (end < kept.length() && Character.isWhitespace(kept.charAt(end))) {
          end++;
        }
        kept.delete(span[0], end);
      }
    }
    List<String> added = new ArrayList<String>();
    for (Arg arg : changes.getAdditions()) {
      added.add(arg.getValue());
    }
    String rest = kept.toString().strip();
    String addedText = formatter.join(added);
    if (addedText.isEmpty() || rest.isEmpty()) {
      return addedText + rest;
    }
    return prepend ? addedText + " " + rest : rest + " " + addedText;
  }

  /**
   * Splits at blanks outside double quotes; the quotes are dropped, \" stands for a quote.
   */
  private void tokenize() {
    int i = 0;
    while (i < args.length()) {
      if (Character.isWhitespace(args.charAt(i))) {
        i++;
        continue;
      }
      int start = i;
      StringBuilder value = new StringBuilder();
      boolean quoted = false;
      for (; i < args.length() && (quoted || !Character.isWhitespace(args.charAt(i))); i++) {
        char c = args.charAt(i);
        if (c == '\\' && i + 1 < args.length() && args.charAt(i + 1) == '"') {
          value.append('"');
          i++;
        } else if (c == '"') {
          quoted = !quoted;
        } else {
          value.append(c);
        }
      }
      spans.add(new int[] { start, i });
      values.add(value.toString());
    }
  }

}
