package com.talnolio.jrebel.remoting;

/**
 * The IDE's module (project) that a remoting {@link Project} belongs to. Per-module settings, such
 * as the server selection of {@link RemoteServerConfigurations}, live in its storage. Two
 * instances for the same module must be equal.
 */
public interface IdeModule {

  String getName();

  Storage storage();

  /** Small key/value storage kept with the module. */
  interface Storage {
    /** Null when the key is not stored. */
    String getString(String key);

    /** A null value removes the key. */
    void setString(String key, String value);

    LongProperty getLongProperty(String key, long defaultValue);
  }

  interface LongProperty {
    /** The stored value, or the default given to getLongProperty. */
    Long get();

    void set(long value);
  }
}
