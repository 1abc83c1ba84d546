package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.LoggerFactory;

/**
 * What the host IDE tells the debugger integration. The host installs its subclass with
 * setInstance; the integration asks getInstance each time it needs a setting, so changed settings
 * apply to the next request.
 */
public class Configuration {

  private static volatile Configuration instance = new Configuration();

  public static void setInstance(Configuration configuration) {
    instance = configuration;
  }

  public static Configuration getInstance() {
    return instance;
  }

  /**
   * By default the integration logs nothing.
   */
  public LoggerFactory getLoggerFactory() {
    return LoggerFactory.NONE;
  }

  /**
   * The IDE's name, logged with each attached target.
   */
  public String ideIdentification() {
    return "IDE";
  }

  /**
   * Told of each attached target; null when nobody is to be told.
   */
  public VMConnectionController getVMConnectionController() {
    return null;
  }

  /**
   * Whether a step passes over the agent's classes rather than stopping in them.
   */
  public boolean preventSteppingToRebelCode() {
    return true;
  }

  /**
   * Whether exceptions in the agent's classes are kept from suspending the target, so they do not
   * break off the user's own evaluations (Display, Inspect) that run through the agent.
   */
  public boolean filterRebelExceptions() {
    return true;
  }

}
