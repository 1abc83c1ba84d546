package com.talnolio.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

public interface ZipEntryCallback {

  /**
   * in reads the entry's bytes; it must not be closed.
   */
  void process(InputStream in, ZipEntry entry) throws IOException;

}
