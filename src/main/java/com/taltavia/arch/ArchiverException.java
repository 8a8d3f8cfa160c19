/*
 * Checked base exception for archiver failures; ArchiveConnectException extends it.
 */
package com.taltavia.arch;

public class ArchiverException extends Exception {
  public ArchiverException() { super(); }
  public ArchiverException(String s) { super(s); }
}
