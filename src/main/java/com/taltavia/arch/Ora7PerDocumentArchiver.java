package com.taltavia.arch;

import java.sql.Connection;
import java.util.Collection;
import java.util.Date;

public abstract class Ora7PerDocumentArchiver extends PerDocumentArchiver {
  private static String dbUser = null;
  private static String dbPass = null;
  private static String dbUrl = null;
  private static int conn_count = 0;
  private boolean closed = true;
  private static Connection conn = null;

  /**
   * Returns null, not an empty collection, so callers must handle null.
   */
  protected Collection getExpiredDocuments(Date archDate) throws ArchiverException {
    return null;
  }

  protected void moveExpiredDocument(String docID) throws ArchiverException {
  }
}
