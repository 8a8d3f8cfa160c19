/*
 * Sends XML text to stored database functions and returns their XML reply, passing the text in and
 * out as Oracle temporary CLOBs. Each public method runs the same sequence under lock. It turns
 * off auto-commit and creates a temporary CLOB with DBMS_LOB.createTemporary. It streams the text
 * into that CLOB, calls the stored function, checks its integer status, reads the reply CLOB into
 * a buffer, frees the reply CLOB and commits. SQL and I/O failures roll back and are rethrown as
 * DAOException. The finally block closes the current statement, frees the input CLOB and turns
 * auto-commit back on.
 */
package com.taltavia.appmod;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.OracleTypes;
import oracle.jdbc.driver.OracleCallableStatement;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.log4j.Category;

/**
 * Request and reply travel through Oracle temporary CLOBs rather than string parameters. Every
 * method runs on the inherited connection conn and switches it to manual commit for one call only,
 * holding lock so that no other call on conn joins that transaction.
 */
public class OraBigAppMgr extends ApplicationMgr {
    /**
     * Debug lines carry the full request and reply text, so they are built only when
     * isDebugEnabled is true.
     */
    private static Category syslog = Category.getInstance(OraBigAppMgr.class.getName());

    /**
     * Returns a fixed revision-marker literal; nothing in this class reads it.
     */
    public static String classVersion() {
        return "$Revision: 2.0 $ $Date: 2002/12/27 10:57:38 $";
    }

    /**
     * Single-argument form: calls processXMLRequest(request CLOB, reply CLOB) and returns the
     * reply text, or null when the function's status is non-zero, so callers must check for null.
     */
    public String processXmlData(String request) throws DAOException {
        // The initial capacity equals the 16K-char read chunk below; longer replies simply grow
        // the buffer.
        StringBuffer buf = new StringBuffer(16 * 1024);
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData: <- " + request + ":");
        }
        // Declared before the try so the finally block can close whichever statement is current
        // and free the input CLOB.
        CallableStatement cstmt = null;
        CLOB inClob = null;
        // The whole sequence, from setAutoCommit(false) to the restore of auto-commit in finally,
        // stays inside this block.
        synchronized (lock) {
            try {
                // With auto-commit off, the stored call and the LOB work it depends on commit or
                // roll back as one unit.
                conn.setAutoCommit(false);
                // The locator comes back through index 1; the second argument true asks Oracle to
                // keep the LOB in the buffer cache, and the duration is left at its default.
                cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
                ((OracleCallableStatement) cstmt).setClob(1, null);
                cstmt.registerOutParameter(1, OracleTypes.CLOB);
                cstmt.executeQuery();
                // From here on inClob is non-null, so the finally block frees it on every exit
                // path.
                inClob = (CLOB) ((OracleCallableStatement) cstmt).getClob(1);
                Writer w = new BufferedWriter(inClob.getCharacterOutputStream());
                w.write(request);
                // Flushing and closing push all buffered characters into the LOB before the
                // locator is bound to processXMLRequest.
                w.flush();
                w.close();

                // Each statement is closed before cstmt is reassigned, so finally only has to
                // close the last one.
                cstmt.close();
                // Index 1 is the INTEGER status, 2 the request CLOB and 3 the reply CLOB the
                // function fills.
                cstmt = conn.prepareCall("{? = call processXMLRequest(?,?)}");
                ((OracleCallableStatement) cstmt).setClob(2, inClob);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.registerOutParameter(3, OracleTypes.CLOB);
                cstmt.executeQuery();
                int status = cstmt.getInt(1);
                if (status != 0) {
                    syslog.error("processXmlData: status = " + status);
                    // Rolled back here, or the finally block's setAutoCommit(true) would commit the
                    // failed call's work.
                    CLOB rep = (CLOB) ((OracleCallableStatement) cstmt).getClob(3);
                    // The function may still have handed back a reply locator; it is freed here
                    // because this path skips the freeTemporary call further down.
                    if (rep != null) rep.freeTemporary();
                    conn.rollback();
                    // Returning from inside the try still runs finally, so the statement is
                    // closed, inClob is freed and auto-commit is restored.
                    return null;
                }
                CLOB outClob = null;
                BLOB outBlob = null;
                outClob = (CLOB) ((OracleCallableStatement) cstmt).getClob(3);
                Reader reader = null;
                reader = new BufferedReader(outClob.getCharacterStream());
                char[] data = new char[16 * 1024];
                int chs = 0;
                // Reads in chunks until read returns -1; for example, a 40,000-char reply arrives
                // as reads of up to 16,384, 16,384 and 7,232 chars and then -1.
                while ((chs = reader.read(data)) != -1) {
                    buf.append(data, 0, chs);
                }
                reader.close();
                cstmt.close();
                // The reply CLOB is freed through a DBMS_LOB.freeTemporary call before commit,
                // while inClob is freed through its locator in finally.
                cstmt = conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
                ((OracleCallableStatement) cstmt).setClob(1, outClob);
                cstmt.executeQuery();
                // Commit comes before finally turns auto-commit back on.
                conn.commit();
            } catch (SQLException e) {
                syslog.error("processXmlData:" + e);
                // A failing rollback is swallowed so that the original exception is the one
                // wrapped and thrown.
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException(e);
            } catch (UnsupportedEncodingException e) {
                syslog.error("processXmlData:" + e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException("Encoding:" + e.getMessage());
            } catch (IOException e) {
                syslog.error("processXmlData:" + e, e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException("I/O:" + e.getMessage());
            } finally {
                // Close and free errors are ignored so that they cannot replace the method's own
                // result or exception.
                try {
                    if (cstmt != null) cstmt.close();
                    if (inClob != null) inClob.freeTemporary();
                } catch (SQLException se) {
                /* ignored */
                }
                try {
                    // Kept in its own try so that auto-commit is restored even when closing or
                    // freeing failed.
                    conn.setAutoCommit(true);
                } catch (SQLException se) {
                /* ignored */
                }
            }
        }
        // Logged after the lock is released, so logging does not hold up other calls on conn.
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData: -> " + buf.toString());
        }
        return buf.toString();
    }

    /**
     * Both constructors only delegate to ApplicationMgr, which supplies conn and lock.
     */
    public OraBigAppMgr() throws SQLException {
        super();
    }

    public OraBigAppMgr(String dbUrl, String dbLogin, String dbPassword) throws SQLException {
        super(dbUrl, dbLogin, dbPassword);
    }

    /**
     * Passes stan as a string and doc as a temporary CLOB to saveXMLRequest; returns nothing and
     * reports any failure as DAOException.
     */
    public void saveRawData(String stan, String doc) throws DAOException {
        if (syslog.isDebugEnabled()) {
            syslog.debug("saveRawData: <- " + doc + ":");
        }
        CallableStatement cstmt = null;
        CLOB inClob = null;
        synchronized (lock) {
            try {
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
                ((OracleCallableStatement) cstmt).setClob(1, null);
                cstmt.registerOutParameter(1, OracleTypes.CLOB);
                cstmt.executeQuery();
                inClob = (CLOB) ((OracleCallableStatement) cstmt).getClob(1);
                Writer w = new BufferedWriter(inClob.getCharacterOutputStream());
                w.write(doc);
                w.flush();
                w.close();

                cstmt.close();
                cstmt = conn.prepareCall("{? = call saveXMLRequest(?,?)}");
                cstmt.setString(2, stan);
                ((OracleCallableStatement) cstmt).setClob(3, inClob);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.executeQuery();
                int status = cstmt.getInt(1);
                // Unlike processXmlData, a non-zero status is not answered with null; it is turned
                // into an SQLException.
                if (status != 0) {
                    syslog.error("saveRawData: status = " + status);
                    // Thrown inside the try, so the catch below logs it, rolls back and wraps it
                    // like a driver error.
                    throw new SQLException("Can't save data");
                }
                conn.commit();
            } catch (SQLException e) {
                syslog.error("saveRawData:" + e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException(e);
            } catch (IOException e) {
                syslog.error("saveRawData:" + e, e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException("I/O:" + e.getMessage());
            } finally {
                try {
                    if (cstmt != null) cstmt.close();
                    if (inClob != null) inClob.freeTemporary();
                } catch (SQLException se) {
                /* ignored */
                }
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException se) {
                /* ignored */
                }
            }
        }
        // Unguarded, because the message is a constant and costs no string building.
        syslog.debug("saveRawData: ->.");
    }


    /**
     * Two-argument form: also sends extInfo as a string and returns {reply text, string from
     * out-parameter 5}, or null when the status is non-zero.
     */
    public String[] processXmlData(String request, String extInfo) throws DAOException {
        StringBuffer buf = new StringBuffer(16 * 1024);
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData: <- Request=" + request + ", ExtInfo=" + extInfo);
        }
        String outInf = null;
        CallableStatement cstmt = null;
        CLOB inClob = null;
        synchronized (lock) {
            try {
                conn.setAutoCommit(false);
                cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
                ((OracleCallableStatement) cstmt).setClob(1, null);
                cstmt.registerOutParameter(1, OracleTypes.CLOB);
                cstmt.executeQuery();
                inClob = (CLOB) ((OracleCallableStatement) cstmt).getClob(1);
                Writer w = new BufferedWriter(inClob.getCharacterOutputStream());
                w.write(request);
                w.flush();
                w.close();

                cstmt.close();
                // Index 1 is the status, 2 the request CLOB, 3 the reply CLOB, 4 extInfo in and 5
                // a VARCHAR out.
                cstmt = conn.prepareCall("{? = call processXMLRequest(?,?,?,?)}");
                ((OracleCallableStatement) cstmt).setClob(2, inClob);
                cstmt.setString(4, extInfo);
                cstmt.registerOutParameter(1, Types.INTEGER);
                cstmt.registerOutParameter(3, OracleTypes.CLOB);
                cstmt.registerOutParameter(5, Types.VARCHAR);
                cstmt.executeQuery();
                int status = cstmt.getInt(1);
                if (status != 0) {
                    // Logged at warn here but at error in the single-argument form; the cleanup
                    // and the null return are otherwise the same.
                    syslog.warn("processXmlData: status = " + status);
                    CLOB rep = (CLOB) ((OracleCallableStatement) cstmt).getClob(3);
                    if (rep != null) rep.freeTemporary();
                    conn.rollback();
                    return null;
                }
                // Copied into outInf, which lives outside the try so the answer can be built after
                // the lock is released.
                outInf = cstmt.getString(5);

                CLOB outClob = null;
                BLOB outBlob = null;
                outClob = (CLOB) ((OracleCallableStatement) cstmt).getClob(3);
                Reader reader = null;
                reader = new BufferedReader(outClob.getCharacterStream());
                char[] data = new char[16 * 1024];
                int chs = 0;
                while ((chs = reader.read(data)) != -1) {
                    buf.append(data, 0, chs);
                }
                reader.close();
                cstmt.close();
                cstmt = conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
                ((OracleCallableStatement) cstmt).setClob(1, outClob);
                cstmt.executeQuery();
                conn.commit();
            } catch (SQLException e) {
                syslog.error("processXmlData:" + e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException(e);
            } catch (UnsupportedEncodingException e) {
                syslog.error("processXmlData:" + e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException("Encoding:" + e.getMessage());
            } catch (IOException e) {
                syslog.error("processXmlData:" + e, e);
                try {
                    conn.rollback();
                } catch(SQLException ee) {}
                throw new DAOException("I/O:" + e.getMessage());
            }  finally {
                try {
                    if (cstmt != null) cstmt.close();
                    if (inClob != null) inClob.freeTemporary();
                } catch (SQLException se) {
                /* ignored */
                }
                try {
                    conn.setAutoCommit(true);
                } catch (SQLException se) {
                /* ignored */
                }
            }
        }
        // answer[1] is null when the function returns a null VARCHAR in parameter 5.
        String[] answer = new String[2];
        answer[0] = buf.toString();
        answer[1] = outInf;
        if (syslog.isDebugEnabled()) {
            syslog.debug("processXmlData -> Response=" + answer[0] + ", ExtInfo=" + answer[1]);
        }
        return answer;
    }

}
