/*
 * Concrete PerDocumentArchiver whose factory methods delegate to the inherited newArchiveMover and
 * newArchiveApprover; the constructor calls both, so a setup failure surfaces as
 * ArchiveConnectException at construction.
 */
package com.taltavia.arch;

public class IBSOArchiver extends PerDocumentArchiver {

  public IBSOArchiver() throws ArchiveConnectException {
    createArchiveMover();
    createArchiveApprover();
  }

  public ArchiveMover createArchiveMover() throws ArchiveConnectException {
    return newArchiveMover();
  }

  public ArchiveApprover createArchiveApprover() throws ArchiveConnectException {
    return newArchiveApprover();
  }
}
