/*
 * Callback interface for the progress of a transaction, from transactionStarting to
 * finished(isSuccess). Every method has an empty default, so an implementation overrides only the
 * events it needs, as SyncOperation does with finished.
 */
package com.talnolio.jrebel.remoting.event;

import com.talnolio.jrebel.remoting.net.RebelAction;

/** Hears the steps of a transaction. Every method does nothing unless overridden. */
public interface EventListener {

  default void transactionStarting() {
  }

  default void transactionStarted() {
  }

  default void synchronizationStarting() {
  }

  default void synchronizationFinished() {
  }

  default void fileAdded(RebelAction action) {
  }

  default void fileUploadStarting(RebelAction action) {
  }

  default void fileUploaded(RebelAction action, boolean isSuccess) {
  }

  default void commitStarting() {
  }

  default void commited(boolean isSuccess) {
  }

  default void rollbackStarting() {
  }

  default void rolledBack(boolean isSuccess) {
  }

  default void finished(boolean isSuccess) {
  }
}
