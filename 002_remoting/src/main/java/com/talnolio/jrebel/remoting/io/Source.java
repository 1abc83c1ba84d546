package com.talnolio.jrebel.remoting.io;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** A local file of a project. */
public interface Source {

  /**
   * The path relative to the project folder, '/'-separated (absolute for a file outside it). It
   * identifies the file in a transaction and in the hash caches.
   */
  String getPath();

  /** The MD5 of the content as 32 lower-case hex digits; null when the file cannot be read. */
  String getHash();

  InputStream getInputStream() throws IOException;

  /** MD5 as 32 lower-case hex digits, the form the remote listing uses. */
  static String md5(byte[] bytes) {
    try {
      return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
