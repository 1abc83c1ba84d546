package com.talnolio.jrebel.remoting;

/** What {@link TransactionInterface#addFile} did with a file. */
public enum AddFileResult {
  OK, ALREADY_IN_TRANSACTION, NOT_MANAGED, NOT_CHANGED
}
