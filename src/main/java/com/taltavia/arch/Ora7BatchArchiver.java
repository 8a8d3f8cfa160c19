/*
 * Abstract BatchArchiver that declares static connection fields, an instance closed flag and empty
 * finalize and close; moveToArch and createArchiveMover remain for subclasses.
 */
package com.taltavia.arch;

import java.sql.Connection;

public abstract class Ora7BatchArchiver extends BatchArchiver {
  private static String dbUser = null;
  private static String dbPass = null;
  private static String dbUrl = null;
  private static Connection conn = null;
  private static int conn_count = 0;
  private boolean closed = true;

  protected void finalize() throws Throwable {
  }

  public void close() {
  }
}
