/*
 * Abstract BatchArchiver whose constructor reads the database URL, user and password from Cfg into
 * static fields and builds one shared OracleConnectionCacheImpl, guarded by a static lock. Later
 * instances skip the property lookup and create the cache only if it is still missing.
 */
package com.taltavia.arch;

import com.taltavia.tools.Cfg;

import java.sql.SQLException;
import java.util.Date;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

import org.apache.log4j.Category;

public abstract class Ora8BatchArchiver extends BatchArchiver {
  private static String dbUser = null;
  private static String dbPass = null;
  private static String dbUrl = null;
  private static Object lock = new Object();
  private static Category syslog = Category.getInstance(Ora8BatchArchiver.class.getName());
  private static OracleConnectionCacheImpl conn = null;

  public Ora8BatchArchiver() throws ArchiveConnectException {
    try {
      // A non-null dbUrl means an earlier constructor already read complete settings. The null
      // check on conn under the lock keeps a single shared cache even when threads construct
      // instances at the same time.
      if (dbUrl != null){
        synchronized (lock) {
          if (conn == null){
            conn = new OracleConnectionCacheImpl();
            conn.setURL(dbUrl);
            conn.setUser(dbUser);
            conn.setPassword(dbPass);
          }
        }
        return;
      }


      dbUrl = Cfg.getProperty("appURL");
      dbUser = Cfg.getProperty("appUser");
      dbPass = Cfg.getProperty("appPassword");

      if (dbUrl == null || dbUser == null || dbPass == null){
        syslog.error(":Ora8BatchArchiver: missing params (appURL | appUser | appPassword )");
        // Clearing dbUrl makes the next constructor read the properties again instead of taking
        // the early return with incomplete settings.
        dbUrl = null;
        throw new ArchiveConnectException(
            "Ora8BatchArchiver::ArchiveConnectException: missing params (appURL | appUser | appPassword ) ");
      }

      synchronized (lock) {
        if (conn == null){
          conn = new OracleConnectionCacheImpl();
          conn.setURL(dbUrl);
          conn.setUser(dbUser);
          conn.setPassword(dbPass);
        }
      }
    }
    catch (SQLException sqlEx) {
      throw new ArchiveConnectException("Ora8BatchArchiver: ArchiveConnectException"+ sqlEx);
    }
  }

  /**
   * moveToArch is empty here, so a scheduled run archives nothing unless a subclass overrides it.
   */
  public void moveToArch(Date currentPeriod) throws ProcessArchiveException{
  }

}
