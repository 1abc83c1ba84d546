package com.talnolio.serversetup.updater.modifiers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * One planned change to a server's files: a new file, a modified one, a removal, or a backup copy
 * of an original. Nothing is written until SimpleUpdater applies it.
 */
public class ChangedFile {

  private final File source;
  private final File destination;
  private final String text;
  private final boolean isNew;
  private final boolean removal;
  private final boolean backup;
  private final boolean executable;

  private ChangedFile(File source, File destination, String text, boolean isNew, boolean removal, boolean backup, boolean executable) {
    this.source = source;
    this.destination = destination;
    this.text = text;
    this.isNew = isNew;
    this.removal = removal;
    this.backup = backup;
    this.executable = executable;
  }

  /**
   * A file to create; an executable one is a new script to start the server with.
   */
  public static ChangedFile added(File file, String text, boolean executable) {
    return new ChangedFile(null, file, text, true, false, false, executable);
  }

  public static ChangedFile modified(File file, String text, boolean executable) {
    return new ChangedFile(file, file, text, false, false, false, executable);
  }

  public static ChangedFile removal(File file) {
    return new ChangedFile(file, null, null, false, true, false, false);
  }

  /**
   * A copy of original, written to backupFile.
   */
  public static ChangedFile backup(File original, File backupFile) {
    return new ChangedFile(original, backupFile, null, false, false, true, false);
  }

  public boolean isNew() {
    return isNew;
  }

  public boolean isRemoval() {
    return removal;
  }

  public boolean isBackup() {
    return backup;
  }

  public boolean isExecutable() {
    return executable;
  }

  /**
   * The file read: the one modified or removed, or the original of a backup; null for a new file.
   */
  public File getSourceFile() {
    return source;
  }

  /**
   * The file written; null for a removal.
   */
  public File getDestinationFile() {
    return destination;
  }

  /**
   * The text the affected file has now ("" when it does not exist yet).
   */
  public String readCurrentText() throws IOException {
    return read(removal ? source : destination);
  }

  /**
   * The text the affected file will have ("" for a removal).
   */
  public String readResultText() throws IOException {
    return removal ? "" : backup ? read(source) : text;
  }

  @Override
  public String toString() {
    return (isNew ? "+ " : removal ? "- " : backup ? "B " : "M ") + (destination != null ? destination : source);
  }

  static String read(File file) throws IOException {
    return file.isFile() ? Files.readString(file.toPath()) : "";
  }

}
