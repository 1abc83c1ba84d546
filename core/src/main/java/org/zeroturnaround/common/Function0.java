/*
 * A function with no arguments, used by Maybe.getOrElse for a fallback value.
 */
package org.zeroturnaround.common;

public interface Function0<R> {

  R apply();

}
