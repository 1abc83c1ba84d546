package com.talnolio.jrebel.conf.bus.plugin;

import com.talnolio.jrebel.conf.bus.Item;

/**
 * The category ids that plugins/plugin.properties may name for a plugin.
 */
public class PluginCategory {

  public static final Item FRAMEWORK = new Item("framework", "Frameworks");
  public static final Item SERVER = new Item("server", "Servers");
  public static final Item MISC = new Item("misc", "Miscellaneous");

  public static final Item[] ALL = { FRAMEWORK, SERVER, MISC };

}
