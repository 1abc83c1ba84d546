package com.talnolio.zip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Walks the entries of a zip file or stream in order and hands each file entry to a callback.
 * Failures are thrown unchecked.
 */
public class ZipUtil {

  public static void iterate(File zip, ZipEntryCallback callback) {
    try (InputStream in = new FileInputStream(zip)) {
      iterate(in, callback);
    } catch (IOException e) {
      throw new UncheckedIOException("Failed to read " + zip, e);
    }
  }

  /**
   * Reads the zip from a plain stream, which may be an entry of an outer zip; the given stream is
   * left open.
   */
  public static void iterate(InputStream in, ZipEntryCallback callback) {
    ZipInputStream zin = new ZipInputStream(new FilterInputStream(in) {
      @Override
      public void close() {
        // the caller owns the stream
      }
    });
    try {
      ZipEntry entry;
      while ((entry = zin.getNextEntry()) != null) {
        if (!entry.isDirectory()) {
          callback.process(new FilterInputStream(zin) {
            @Override
            public void close() {
              // the next entry is read from the same stream
            }
          }, entry);
        }
        zin.closeEntry();
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

}
