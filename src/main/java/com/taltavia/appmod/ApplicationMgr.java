/*
 * Shares one JDBC connection to an Oracle database among all instances in the JVM, and runs stored
 * functions on it that take XML request text and return reply text. Each constructor opens the
 * static connection, or reopens it if it is closed, and raises conn_count by one. close() lowers
 * the count and closes the connection at zero. Every call that uses conn holds the static lock.
 * The three-argument constructor stores the login values, which the no-argument constructor
 * reuses. runRequest validates a request against a DTD before handing it to processXmlData.
 */
package com.taltavia.appmod;

import com.taltavia.tools.Cfg;
import com.taltavia.tools.JDK11_unloading_fix;
import com.taltavia.xml.sax.RawErrorHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Types;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.jdbc.driver.OracleDriver;
import oracle.sql.CLOB;

import org.apache.log4j.Category;
import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ApplicationMgr implements AppConstants, Application {
	/**
	 * Cached Class objects, filled on first use through loadClass; the syslog initializer fills
	 * applicationMgrClass.
	 */
	static Class applicationMgrClass;
	static Class connectionClass;

	private static Category syslog = Category.getInstance(
			((applicationMgrClass == null) ? applicationMgrClass = loadClass("com.taltavia.appmod.ApplicationMgr") : applicationMgrClass).getName());
	/**
	 * Number of open instances sharing conn; the connection is closed only when this drops to
	 * zero, so each constructor call needs one matching close().
	 */
	private static int conn_count = 0;
	/**
	 * Monitor for conn, conn_count and the static login values; an array so it can serve as a lock
	 * object. Each call on conn holds it, so that no call runs inside another thread's transaction.
	 */
	protected static int[] lock = new int[1];
	/**
	 * Per instance: false only between a finished constructor and close(), so a second close() on
	 * the same instance does not lower conn_count again.
	 */
	private boolean closed = true;

	protected static String dbURL = null;
	protected static String dbUser = null;
	protected static String dbPasswd = null;
	protected static Connection conn = null;

	/**
	 * Gives up this instance's share if it was never closed, but at zero only clears the
	 * reference. The count is checked again inside the lock because another thread can change it
	 * between the two checks.
	 */
	protected void finalize() throws Throwable {
		if (!closed) {
			if (conn_count != 0) {
				synchronized (lock) {
					if (conn_count != 0) {
						if (--conn_count == 0) {
							conn = null;
						}
					}
				}
			}
		}
		super.finalize();
	}

	public void close() {
		synchronized (lock) {
			if (!closed) {
				// Only the last user closes the JDBC connection; a failure is logged and the
				// reference is still cleared, so the next constructor opens a new one.
				if (--conn_count == 0) {
					try {
						conn.close();
					} catch (SQLException e) {
						syslog.error("close:Can't close connection to DB:" + e, e);
					}
					conn = null;
				}
			}
			closed = true;
		}
	}

	public static void main(String[] arg) { }

	/**
	 * With no connection yet, registers the Oracle driver, sets a 20 second login timeout,
	 * connects and stores the login values. Otherwise the given values are used only to reopen a
	 * closed connection, and the stored values stay as they were.
	 */
	public ApplicationMgr(String dbURL, String dbUser, String dbPasswd) throws SQLException {
		synchronized (lock) {
			if (conn == null) {
				DriverManager.registerDriver(new OracleDriver());
				DriverManager.setLoginTimeout(20);
				conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
				ApplicationMgr.dbURL = dbURL;
				ApplicationMgr.dbUser = dbUser;
				ApplicationMgr.dbPasswd = dbPasswd;
				new JDK11_unloading_fix((connectionClass == null) ? connectionClass = loadClass("java.sql.Connection") : connectionClass);
			} else {
				if (conn.isClosed()) {
					conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
				}
			}
			conn_count++;
		}
		closed = false;
	}

	/**
	 * With stored login values, opens or reopens the shared connection from them. Otherwise it
	 * reads appURL, appUser and appPassword from Cfg into the static fields and exits the JVM if
	 * any is missing.
	 */
	public ApplicationMgr() throws SQLException {
		if (dbURL != null) {
			synchronized (lock) {
				if (conn == null) {
					DriverManager.registerDriver(new OracleDriver());
					DriverManager.setLoginTimeout(20);
					conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
				} else {
					if (conn.isClosed()) {
						conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
					}
				}
				conn_count++;
			}
		} else {
			dbURL = Cfg.getProperty("appURL");
			dbUser = Cfg.getProperty("appUser");
			dbPasswd = Cfg.getProperty("appPassword");
			if (dbURL == null || dbUser == null || dbPasswd == null) {
				syslog.error("::ApplicationMgr:Invalid value(s): appURL | appUser | appPassword");
				System.exit(-1);
			}
			synchronized(lock) {
				if (conn == null) {
					DriverManager.registerDriver(new OracleDriver());
					DriverManager.setLoginTimeout(20);
					conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
					new JDK11_unloading_fix((connectionClass == null) ? connectionClass = loadClass("java.sql.Connection") : connectionClass);
				} else {
					if (conn.isClosed()) {
						conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
					}
				}
				conn_count++;
			}
		}
		closed = false;
	}

	public static String classVersion() {
		return "$Id: ApplicationMgr.java,v 2.0 2002/12/27 10:57:32 developer Exp $";
	}

	/**
	 * The integer result of ProcessXMLRequest picks the outcome: 0 returns the third parameter,
	 * while 1, 2 or any other code is logged and gives null. SQL errors are wrapped in
	 * DAOException.
	 */
	public String processXmlData(String request) throws DAOException {
		CallableStatement cstmt = null;
		int status;
		String reply = null;

		if (syslog.isDebugEnabled())
			syslog.debug("processXmlData: <- Request=" + request + ":");
		synchronized (lock) {
			try {
				cstmt = conn.prepareCall("{? = call ProcessXMLRequest(?,?)}");
				cstmt.setString(2, request);
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.registerOutParameter(3, Types.VARCHAR);
				cstmt.executeQuery();
				switch (status = cstmt.getInt(1)) {
					case 0:
						reply = cstmt.getString(3);
						break;
					case 1:
						syslog.error("ApplicationMgr::getXMLData:Data not found");
						break;
					case 2:
						syslog.error("ApplicationMgr::getXMLData:Object locked");
						break;
					default:
						syslog.error("ApplicationMgr::getXMLData:Unknown reply:" + status);
						break;
				}
				cstmt.close();
				cstmt = null;
			} catch (SQLException ex) {
				throw new DAOException(ex);
			}
		}
		if (syslog.isDebugEnabled())
			syslog.debug("processXmlData: -> Response=" + reply);
		return reply;
	}

	/**
	 * Strips the n1 prefix and its namespace declaration, then adds an XML declaration and a
	 * DOCTYPE for request.dtd and parses with validation on. Only after that is the stripped text,
	 * without the header, sent to processXmlData. An IOException while parsing returns null. A
	 * null reply or any DAOException becomes a DAOException with a fixed message, and a
	 * SAXException passes through.
	 */
	public String runRequest(Element request) throws DAOException, SAXException {
		String reply = null;
		String req = XmlUtils.toString(request);
		if (syslog.isDebugEnabled())
			syslog.debug("runRequest: <- " + req);
		String replyName = null;
		try {
			req = AppUtils.remove(req, "n1:");
			req = AppUtils.remove(req, " xmlns:n1=\"http://ns.example/rbs\"");
			String xmlHead = "<?xml version= \"1.0\" encoding='UTF-8'?><!DOCTYPE Request SYSTEM 'request.dtd'>";
			DOMParser domp = new DOMParser();
			domp.setFeature("http://xml.org/sax/features/validation", true);
			domp.setErrorHandler(new RawErrorHandler());
			try {
				InputSource is = new InputSource(new StringReader(xmlHead+req));
				// With dtd_dir unset and '/' as separator, this gives file:./dtd/request.dtd.
				String systemId = "file:." + File.separator + Cfg.getProperty("dtd_dir", "dtd") + File.separator + "request.dtd";
				is.setSystemId(systemId);
				domp.parse(is);
			} catch (IOException e) { return reply; }
			reply = processXmlData(req);
			if (reply == null) {
				throw new DAOException("Empty data from Application System");
			}
		} catch (DAOException e) {
			syslog.error("runRequest:"+e);
			throw new DAOException("Connect to application system failed");
		}
		if (syslog.isDebugEnabled())
			syslog.debug("runRequest: -> " + reply);
		return reply;
	}

	/**
	 * Strips the text like runRequest does, but does not parse it; a null reply becomes a
	 * DAOException.
	 */
	public String processXmlNewClientRequest(String request) throws DAOException {
		String reply = null;
		String req = request;
		if (syslog.isDebugEnabled())
			syslog.debug("processNewClientRequest: <- " + req);
		req = AppUtils.remove(req, "n1:");
		req = AppUtils.remove(req, " xmlns:n1=\"http://ns.example/rbs\"");
		try {
			synchronized (lock) { reply = newClientRequest(req); }
		} catch (SQLException ex) {
			throw new DAOException(ex);
		}
		if (reply == null) {
			throw new DAOException("Empty data from Application System");
		}
		return reply;
	}

	/**
	 * Uses the same status codes as processXmlData. It does not lock, so callers must hold lock.
	 */
	private String newClientRequest(String request) throws SQLException {
		String reply = null;

		if (syslog.isDebugEnabled())
			syslog.debug("newClientRequest: <- " + request);
		CallableStatement cstmt = conn.prepareCall("{? = call ProcessXMLRegister(?,?)}");
		cstmt.setString(2, request);
		cstmt.registerOutParameter(1, Types.INTEGER);
		cstmt.registerOutParameter(3, Types.VARCHAR);
		cstmt.executeQuery();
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
				break;
		}
		if (syslog.isDebugEnabled())
			syslog.debug("newClientRequest: -> " + reply);
		cstmt.close();
		cstmt = null;
		return reply;
	}

	/**
	 * Stores doc as a CLOB under stan in one transaction. A temporary CLOB is filled through its
	 * character stream and passed to saveXMLRequest. Commit happens only on status 0; a nonzero
	 * status, an SQLException or an I/O error rolls back and throws DAOException.
	 */
	public void saveRawData(String stan, String doc) throws DAOException {
		if (syslog.isDebugEnabled())
			syslog.debug("saveRawData <- " + doc + ":");
		CallableStatement cstmt = null;
		CLOB inClob = null;
		int status;

		synchronized (lock) {
			try {
				// The connection is shared: lock keeps every other call on it out until the finally
				// block has restored auto-commit.
				conn.setAutoCommit(false);
				cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
				((OracleCallableStatement)cstmt).setClob(1, null);
				cstmt.registerOutParameter(1, Types.CLOB);
				cstmt.executeQuery();
				inClob = (CLOB)((OracleCallableStatement)cstmt).getClob(1);
				Writer w = new BufferedWriter(inClob.getCharacterOutputStream());
				w.write(doc);
				w.flush();
				w.close();
				cstmt.close();
				cstmt = conn.prepareCall("{? = call saveXMLRequest(?,?)}");
				cstmt.setString(2, stan);
				((OracleCallableStatement)cstmt).setClob(3, inClob);
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.executeQuery();
				status = cstmt.getInt(1);
				if (status != 0) {
					syslog.error("saveRawData: status = " + status);
					throw new SQLException("Can't save raw data");
				}
				conn.commit();
			} catch (SQLException e) {
				syslog.error("saveRawData:"+e);
				try { conn.rollback(); } catch (SQLException ex) { }
				throw new DAOException(e);
			} catch (IOException e) {
				syslog.error("saveEawData:"+e,e);
				try { conn.rollback(); } catch (SQLException ex) { }
				throw new DAOException("I/O:" + e.getMessage());
			} finally {
				try { if (cstmt != null) cstmt.close(); } catch (SQLException e) { }
				// The temporary CLOB is freed on every path, after the statement that used it is
				// closed.
				try { if (inClob != null) inClob.freeTemporary(); } catch (SQLException e) { }
				try { conn.setAutoCommit(true); } catch (SQLException e) { }
			}
		}
		syslog.debug("saveRawData ->.");
	}

	/**
	 * Also passes extInfo as the fourth parameter and returns the third and fifth out parameters.
	 * On a nonzero status both elements stay null, but the array itself is still returned.
	 */
	public String[] processXmlData(String request, String extInfo) throws DAOException {
		CallableStatement cstmt = null;
		int status;
		String[] reply = new String[2];
		if (syslog.isDebugEnabled())
			syslog.debug("processXmlData <- Request=" + request + ", ExtInfo=" + extInfo);
		synchronized (lock) {
			try {
				cstmt = conn.prepareCall("{? = call ProcessXMLRequest(?,?,?,?)}");
				cstmt.setString(2, request);
				cstmt.setString(4, extInfo);
				cstmt.registerOutParameter(1, Types.INTEGER);
				cstmt.registerOutParameter(3, Types.VARCHAR);
				cstmt.registerOutParameter(5, Types.VARCHAR);
				cstmt.executeQuery();
				switch (status = cstmt.getInt(1)) {
					case 0:
						reply[0] = cstmt.getString(3);
						reply[1] = cstmt.getString(5);
						break;
					case 1:
						syslog.error("processXmlData:Data not found");
						break;
					case 2:
						syslog.error("processXmlData:Object locked");
						break;
					default:
						syslog.error("processXmlData:Unknown reply:" + status);
						break;
				}
				cstmt.close();
				cstmt = null;
			} catch (SQLException ex) {
				throw new DAOException(ex);
			}
		}
		if (syslog.isDebugEnabled())
			syslog.debug("processXmlData -> Response="+reply[0]+", ExtInfo="+reply[1]);
		return reply;
	}

	// Resolves a class literal by name, as older compilers did
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
