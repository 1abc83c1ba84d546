/*
 * Holds an id and a display name; equality and hash use only the id, and toString gives the name.
 */
package com.talnolio.jrebel.conf.bus;

import java.io.Serializable;

/**
 * A named choice identified by its id, such as a plugin category.
 */
public class Item implements Serializable {

  private static final long serialVersionUID = 1L;

  private final String id;
  private final String name;

  public Item(String id, String name) {
    this.id = id;
    this.name = name;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object obj) {
    // Items with equal ids are equal whatever their names; the id must not be null.
    return obj instanceof Item && id.equals(((Item) obj).id);
  }

  @Override
  public int hashCode() {
    return id.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }

}
