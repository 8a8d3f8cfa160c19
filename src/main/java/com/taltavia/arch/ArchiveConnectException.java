/*
 * Checked ArchiverException thrown when an archiver cannot create its mover or its connection
 * settings.
 */
package com.taltavia.arch;

public class ArchiveConnectException extends ArchiverException {
  public ArchiveConnectException() { super(); }
  public ArchiveConnectException(String s) { super(s); }
}
