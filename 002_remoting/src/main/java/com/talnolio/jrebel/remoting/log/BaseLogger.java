package com.talnolio.jrebel.remoting.log;

/** The logger in use until the host sets its own: the plain {@link Logger} behaviour. */
public class BaseLogger extends Logger {
}
