/*
 * Forwards XML requests to stored database functions through connections borrowed from a static
 * Oracle connection cache. Each request method gets a connection from ds and calls a function
 * whose first parameter is an integer status and whose third is a VARCHAR reply. The reply is used
 * only when the status is 0. Constructors create ds when it is missing or flagged fatal and count
 * the instance. close() uncounts it. A request that hits a connection-level error closes ds and
 * sets fatalFlag, which makes the next constructor build a replacement.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

import org.apache.log4j.Category;

/**
 * All instances share one static Oracle connection cache, closed when the last open instance is
 * closed. Each call borrows a connection and hands it back in finally.
 */
public class OraPooledAppMgr implements Application {
    /**
     * Request and reply text is logged only at debug level, behind isDebugEnabled.
     */
    private static Category syslog = Category.getInstance(OraPooledAppMgr.class.getName());

    /**
     * Public, so a caller may preset all three before the first constructor to skip the Cfg
     * lookup. The Cfg path also writes them, so every later constructor takes the preset branch.
     */
    public static String dbURL = null;
    public static String dbUser = null;
    public static String dbPasswd = null;

    /**
     * Guards creation of ds, ds_count and the closed flag; the request methods read ds without
     * taking it.
     */
    private static Object lock = new Object();
    
    /** Set when a fatal error closed the cache; the next constructor then builds a new one. */
    protected static volatile boolean fatalFlag = false;
    
    /**
     * Null until the first constructor runs and again after the last close().
     */
    protected static OracleConnectionCacheImpl ds;

    /** Instances made and not yet closed; counted under lock. */
    private static int ds_count = 0;
    /**
     * Per instance, so each instance lowers ds_count at most once.
     */
    private boolean closed = false;

    /**
     * Entry point for a new client request.
     */
    public String processXmlNewClientRequest(String request) throws DAOException {
        String reply = null;
        String req = request;
        if (syslog.isDebugEnabled())
            syslog.debug("processXmlNewClientRequest: <- " + req);
        try {
            // Removes the n1: prefix text and then the n1 namespace declaration before the request
            // reaches ProcessXMLRegister.
            req = AppUtils.remove(req, "n1:");
            req = AppUtils.remove(req, " xmlns:n1=\"http://www.vendor.example/rbs\"");
            reply = newClientRequest(req);
            // newClientRequest returns null for any non-zero status, and that null becomes a
            // DAOException here.
            if (reply != null) {
                return reply;
            } else
                throw new DAOException("Empty data from Application System");
        } catch (SQLException e) {
            syslog.error("processXmlNewClientRequest:" + e);
            // The driver's message reaches only the log; the caller gets a fixed text.
            throw new DAOException("Connect to application system failed");
        }
    }

    /**
     * Sends request as a VARCHAR to ProcessXMLRequest and returns out-parameter 3; a non-zero
     * status logs a warning and returns null.
     */
    public String processXmlData(String request) throws DAOException {
        String reply = null;
        Connection conn = null;
        CallableStatement cstmt = null;
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData: <- " + request + ":");
        }
        try {
            // Closing this connection in finally hands it back to the cache.
            conn = ds.getConnection();
            cstmt = conn.prepareCall("{? = call ProcessXMLRequest(?,?)}");
            cstmt.setString(2, request);
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.registerOutParameter(3, Types.VARCHAR);
            cstmt.execute();
            int status = cstmt.getInt(1);
            switch (status) {
                case 0:
                    reply = cstmt.getString(3);
                    break;
                default:
                    syslog.warn("processXmlData: status=" + status);
            }
        } catch (SQLException e) {
            // On a broken-connection error the whole shared cache is closed, not just this
            // connection; the next constructor builds a new one.
            if (isFatal(e))
                try {
                    ds.close();
                    // If ds.close() throws, this line is skipped and the flag stays false, so the
                    // next constructor keeps the old cache.
                    fatalFlag = true;
                } catch (SQLException ex) {
                }
            ;
            // Every SQLException is wrapped in DAOException, fatal or not.
            throw new DAOException(e);
        } finally {
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException e) {
                ;
            }
        }
        if (syslog.isDebugEnabled())
            syslog.debug("processXmlData: -> Response=" + reply);
        return reply;
    }


    /**
     * The last open instance to close closes the shared cache and drops it; the next constructor
     * call builds a new cache. A second call on the same instance changes nothing.
     */
    public void close() {
        synchronized (lock) {
            // Example: two constructors raise ds_count to 2; the first close() brings it to 1 and
            // the second to 0, which closes ds.
            if (!closed && --ds_count == 0) {
                try {
                    ds.close();
                } catch (SQLException e) {
                }
                ds = null;
            }
            closed = true;
        }
    }


    /**
     * Case-insensitive substring test of the message against three connection-loss phrases; for
     * example "IO Exception: Connection reset by peer" lowercases to a match. Anything other than
     * an SQLException gives false.
     */
    public boolean isFatal(Exception exc) {
        boolean fatal = false;
        if (exc instanceof SQLException)
            if (exc.getMessage().toLowerCase().indexOf("broken pipe") != -1
                    || exc.getMessage().toLowerCase().indexOf("connection reset by peer") != -1
                    || exc.getMessage().toLowerCase().indexOf("no more data") != -1) {
                fatal = true;
            }
        return fatal;
    }


    /**
     * Settings come from dbURL/dbUser/dbPasswd if preset, otherwise from Cfg keys appURL, appUser
     * and appPassword. The cache is created under lock when missing or closed by a fatal error,
     * capped at 10 connections.
     */
    public OraPooledAppMgr() throws SQLException {
        // Preset path: the settings are used as they are and Cfg is not consulted.
        if (dbURL != null) {
            synchronized (lock) {
                if (ds == null || fatalFlag) {
                    // Cleared under lock before the replacement is built, so concurrent
                    // constructors create only one new cache.
                    fatalFlag = false;
                    ds = new OracleConnectionCacheImpl();
                    ds.setURL(dbURL);
                    ds.setUser(dbUser);
                    ds.setPassword(dbPasswd);
                    // Only the upper limit is set; the other values keep the driver's defaults and
                    // are logged below.
                    ds.setMaxLimit(10);
                    syslog.debug("active size=" + ds.getActiveSize()
                            + ", cache size=" + ds.getCacheSize()
                            + ", max limit=" + ds.getMaxLimit()
                            + ", min limit=" + ds.getMinLimit()
                            + ", schema=" + ds.getCacheScheme());
                }
                ds_count++;
            }
            return;
        }
        // Stored in the statics, so later constructors take the preset branch above.
        dbURL = Cfg.getProperty("appURL");
        dbUser = Cfg.getProperty("appUser");
        dbPasswd = Cfg.getProperty("appPassword");

        if (dbURL == null || dbUser == null || dbPasswd == null) {
            syslog.error("::PooledAppMgr:Invalid value(s): appURL | appUser | appPassword");
            // A missing setting ends the whole JVM with status -1 rather than throwing to the
            // caller.
            System.exit(-1);
        }

        synchronized (lock) {
            if (ds == null || fatalFlag) {
                fatalFlag = false;
                ds = new OracleConnectionCacheImpl();
                ds.setURL(dbURL);
                ds.setUser(dbUser);
                ds.setPassword(dbPasswd);
                ds.setMaxLimit(10);
                syslog.debug("::OraPooledAppMgr:active size=" + ds.getActiveSize()
                        + ", cache size=" + ds.getCacheSize()
                        + ", max limit=" + ds.getMaxLimit()
                        + ", min limit=" + ds.getMinLimit()
                        + ", schema=" + ds.getCacheScheme());
            }
            ds_count++;
        }
    }


    /**
     * Calls ProcessXMLRegister; status 0 returns out-parameter 3. Statuses 1, 2 and any other
     * value log their own error and return null.
     */
    private String newClientRequest(String request) throws SQLException {
        String reply = null;
        if (syslog.isDebugEnabled()) {
            syslog.debug("newClientRequest: <- " + request + ":");
        }
        Connection conn = null;
        CallableStatement cstmt = null;
        try {
            conn = ds.getConnection();
            cstmt = conn.prepareCall("{? = call ProcessXMLRegister(?,?)}");
            cstmt.setString(2, request);
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.registerOutParameter(3, Types.VARCHAR);
            cstmt.execute();
            int status = cstmt.getInt(1);
            switch (status) {
                case 0:
                    reply = cstmt.getString(3);
                    break;
                case 1:
                    syslog.error("newClientRequest:Data not found");
                    break;
                case 2:
                    syslog.error("newClientRequest:Object locked");
                    break;
                default:
                    syslog.error("newClientRequest:Unknown reply:" + status);
            }
        } catch (SQLException e) {
            // Rethrows the original SQLException after the fatal check, leaving the wrapping to
            // processXmlNewClientRequest.
            if (isFatal(e)) {
                ds.close();
                fatalFlag = true;
            }
            throw e;
        } finally {
            // Here close errors propagate to the caller instead of being swallowed as in the
            // processXmlData methods.
            if (cstmt != null) {
                cstmt.close();
                cstmt = null;
            }
            if (conn != null) {
                conn.close();
            }
        }
        if (syslog.isDebugEnabled())
            syslog.debug("newClientRequest: -> " + reply);
        return reply;
    }

    public void saveRawData(String stan, String doc) throws DAOException {
    }


    /**
     * Sends request and extInfo as VARCHARs. Always returns a two-element array, left as {null,
     * null} when the status is non-zero, never null itself.
     */
    public String[] processXmlData(String request, String extInfo) throws DAOException {
        String[] reply = new String[2];
        Connection conn = null;
        CallableStatement cstmt = null;
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData: <- Request=" + request + ", ExtInfo=" + extInfo);
        }
        try {
            conn = ds.getConnection();
            cstmt = conn.prepareCall("{? = call ProcessXMLRequest(?,?,?,?)}");
            cstmt.setString(2, request);
            cstmt.setString(4, extInfo);
            cstmt.registerOutParameter(1, Types.INTEGER);
            cstmt.registerOutParameter(3, Types.VARCHAR);
            cstmt.registerOutParameter(5, Types.VARCHAR);
            cstmt.execute();

            int status = cstmt.getInt(1);
            switch (status) {
                case 0:
                    reply[0] = cstmt.getString(3);
                    reply[1] = cstmt.getString(5);
                    break;
                default:
                    syslog.error("processXmlData:Unknown reply:" + status);
            }

        } catch (SQLException e) {
            if (isFatal(e))
                try {
                    ds.close();
                    fatalFlag = true;
                } catch (SQLException ex) {
                }
            ;
            throw new DAOException(e);
        } finally {
            try {
                if (cstmt != null) {
                    cstmt.close();
                    cstmt = null;
                }
                if (conn != null) {
                    conn.close();
                }
            } catch (SQLException ex) {
                // Close failures are logged at warn and not thrown, so a reply already read is
                // still returned.
                syslog.warn("processXmlData:" + ex);
            }
        }
        if (syslog.isDebugEnabled())
            syslog.debug("processXmlData: -> Response=" + reply[0] + ", ExtInfo=" + reply[1]);
        return reply;
    }

}
