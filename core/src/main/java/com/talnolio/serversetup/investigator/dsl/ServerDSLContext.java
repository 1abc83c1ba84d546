package com.talnolio.serversetup.investigator.dsl;

import java.io.File;
import java.util.List;

/**
 * The files of one server installation, named by paths relative to its root. A path may list
 * alternatives separated by '|', and a segment '*' stands for any one folder.
 */
public interface ServerDSLContext {

  File getRoot();

  /**
   * The file at a plain relative path (no alternatives, no '*'), whether it exists or not.
   */
  File file(String path);

  /**
   * Every existing file or folder the path names, alternatives in order, folders sorted by name.
   */
  List<File> find(String path);

  boolean exists(String path);

  /**
   * The text of the first existing file the path names; null when there is none or it cannot be
   * read.
   */
  String read(String path);

}
