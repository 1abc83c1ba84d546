/*
 * Reads jvm.options as UTF-8 lines once at construction; a missing file gives no lines. findFirst
 * and apply look only at trimmed lines that are neither blank nor comments. apply keeps every
 * other line as written, drops the arguments the changes drop, appends the additions, and writes
 * the file only when the line list changed.
 */
package org.zeroturnaround.common.args.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgMatcher;
import org.zeroturnaround.eclipse.RebelPlugin;

/**
 * The jvm.options file of a WebSphere Liberty server: one argument a line, # starts a comment. A
 * missing file holds no arguments and is created when arguments are added.
 */
public class WASLibertyTextFileArgStore implements IPersistentArgStore {

  private final File file;
  private final List<String> lines;

  public WASLibertyTextFileArgStore(File jvmOptions) throws CoreException {
    this.file = jvmOptions;
    try {
      lines = file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
    } catch (IOException e) {
      throw RebelPlugin.createCoreException("Could not read " + file, e);
    }
  }

  public Maybe<String> findFirst(ArgMatcher matcher) {
    return Maybe.fromNullable(lines.stream().map(String::trim).filter(l -> isArg(l) && matcher.matches(l)).findFirst().orElse(null));
  }

  public void apply(ArgChanges changes) throws CoreException {
    List<String> result = new ArrayList<String>();
    for (String line : lines) {
      if (!isArg(line.trim()) || !changes.drops(line.trim())) {
        result.add(line);
      }
    }
    for (Arg arg : changes.getAdditions()) {
      result.add(arg.getValue());
    }
    // E.g. lines [-Xmx1g, -Dk=v] with an addition of -Dk=v drop and re-append the same line, so
    // the lists are equal and nothing is written. A missing file with no additions stays missing.
    if (result.equals(lines)) {
      return;
    }
    try {
      file.getParentFile().mkdirs();
      // Creates or truncates the file and ends each line with the platform line separator.
      Files.write(file.toPath(), result, StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw RebelPlugin.createCoreException("Could not write " + file, e);
    }
  }

  private static boolean isArg(String line) {
    return !line.isEmpty() && !line.startsWith("#");
  }

}
