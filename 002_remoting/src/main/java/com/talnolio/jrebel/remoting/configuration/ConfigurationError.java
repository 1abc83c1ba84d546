package com.talnolio.jrebel.remoting.configuration;

/** rebel.xml or rebel-remote.xml cannot be used; the message says why. */
public class ConfigurationError extends Exception {

  public ConfigurationError(String message) {
    super(message);
  }

  public ConfigurationError(String message, Throwable cause) {
    super(message, cause);
  }
}
