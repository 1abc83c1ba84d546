/*
 * A one-argument function type that maps an A to an R.
 */
package org.zeroturnaround.jrebel.client.config;

public interface Function1<A, R> {

  R apply(A a);
}
