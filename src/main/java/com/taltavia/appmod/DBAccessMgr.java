package com.taltavia.appmod;

import com.taltavia.arch.ProcessArchiveException;
import com.taltavia.tools.Cfg;
import com.taltavia.tools.JDK11_unloading_fix;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Collection;
import java.util.Vector;

import oracle.jdbc.driver.OracleDriver;

import org.apache.log4j.Category;

/**
 * Class  DBAccessMgr implements operations with database specific to APP(signature server).
 * <p>All instances share one Oracle connection, which is closed when the last instance is closed;
 * the archive moves run on a connection of their own.
 * <p>Tables used: tblCertificate, tblDocument, tblClient, tblCRL, tblArchDocument, tblFile.
 * <p>Document IDs are taken from the sequence tblDocument_NUM_SEQ.
 */

public class DBAccessMgr implements AppConstants, DBAccess {
    private static Category		syslog = Category.getInstance(DBAccessMgr.class.getName());

    private static int		conn_count = 0;
    private static int[]	lock = new int[1];
    private		   boolean 	closed = true;
    private static String       dbURL = null;
    private static String       dbUser = null;
    private static String       dbPasswd = null;
    protected static Connection	conn = null;

   /**
    * Creates a new instance of class DBAccessMgr, connects to the database using parameters 
    * defined in the configuration file. Normally values are defined by fields:
    * <p><table>
    * <tr><td>dbURL</td></tr>
    * <tr><td>dbUser</td></tr>
    * <tr><td>dbPassword</td></tr>
    * </table>
    * <p>The process exits if any of them is missing.
    */
  public DBAccessMgr() throws SQLException {
	// The static dbURL doubles as a "configured" flag. Once either constructor has stored
	// credentials, later no-argument instances reuse them and never read Cfg again.
	if (dbURL != null) {
		synchronized (lock) {
			if (conn == null) {
				DriverManager.registerDriver(new OracleDriver());
				// The 20-second login timeout is a DriverManager-wide setting, not one for this
				// connection only.
				DriverManager.setLoginTimeout(20);
				conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
			}else if(conn.isClosed()) {
				conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
			}
			// Counts open instances that share conn. close() and finalize() count down, and the
			// last one releases the connection.
			conn_count++;
		}
		closed = false;
		return;
	}

	// Reached only by the first no-argument construction, while no credentials are stored yet.
	dbURL = Cfg.getProperty("dbURL");
	dbUser = Cfg.getProperty("dbUser");
	dbPasswd = Cfg.getProperty("dbPassword");
	// Any missing property ends the whole process with status -1 instead of throwing.
	if (dbURL == null || dbUser == null || dbPasswd == null) {
		syslog.error("::DBAccessMgr:Invalid value(s): dbURL | dbUser | dbPassword");
System.exit(-1);
	}	
	synchronized (lock) {
		if (conn == null) {
			DriverManager.registerDriver(new OracleDriver());
			DriverManager.setLoginTimeout(20);
			conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
			// Created only when this instance opens the very first connection, not on reconnects.
			new JDK11_unloading_fix(Connection.class);
		} else if(conn.isClosed()) {
			conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
		}
		conn_count++;
	}
	closed = false;
  }

   /**
    * Class constructor. Connects to the database using the parameters passed in as the input variables. 
    * @param   dbURL       The database URL of the form jdbc:subprotocol:subname.
    * @param   dbUser	The database user on whose behalf the connection is being made.
    * @param   dbPasswd   The user's password.
    */
  public DBAccessMgr(String dbURL, String dbUser, String dbPasswd) throws SQLException {
	synchronized (lock) {
		if (conn == null) {
			DriverManager.registerDriver(new OracleDriver());
			DriverManager.setLoginTimeout(20);
			conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
			// Credentials are remembered only when this call opens the first connection. If a
			// connection already exists, the passed values serve only to reopen it when closed,
			// and the stored ones stay unchanged.
			DBAccessMgr.dbURL = dbURL;
			DBAccessMgr.dbUser = dbUser;
			DBAccessMgr.dbPasswd = dbPasswd;
			new JDK11_unloading_fix(Connection.class);
		}else if(conn.isClosed()) {
			conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
		}
		conn_count++;
	}
	closed = false;
  }

   /**
    * Class finalizer. Releases the shared connection reference when somebody forgot to use method close().
    */
  protected void finalize() throws Throwable {
	// Only an instance that is still open counts down here. The connection is not closed, only
	// dropped when the count reaches zero, so the next constructor opens a new one.
	if (!closed && conn_count != 0) {
		synchronized (lock) {
			if (--conn_count == 0) {
				conn = null;
			}
		}
	}
	super.finalize();
  }

   /**
    * Closes a connection to the database.
    */
  public void close() {
	synchronized (lock) {
		// The closed flag makes close() idempotent: a second call on the same instance does not
		// decrement the shared count again.
		if (!closed)
			if (--conn_count == 0) {
				// A failing close is only logged. The reference is still cleared so that the next
				// instance reconnects instead of reusing a broken connection.
				try { conn.close();} catch(SQLException e) { syslog.error("close:Can't close connection to DB:" + e);}
				conn = null;
			}
		closed=true;
	}
  }

   /**
    * For debug only
    */
  public static void main(String[] arg) {
	DBAccessMgr				rbs = null;
	BufferedReader 			in = new BufferedReader(new InputStreamReader(System.in));
	StringBuffer 			reply = new StringBuffer();

	try {
		rbs = new DBAccessMgr();
		// The static shared connection is reached through the instance, and closing rbs in finally
		// releases its share.
		CallableStatement cstmt = rbs.conn.prepareCall("{? = call CHECK_NLS.GET_NLS}");
		cstmt.registerOutParameter(1, Types.VARCHAR);
		cstmt.executeQuery();
		System.out.println("NLS=" + cstmt.getString(1));
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		if (rbs != null) rbs.close();
	}
  }

   /**
    * Returns version of this class file in CVS notation.
    */
  public static String classVersion() {
	return "$Id: DBAccessMgr.java,v 2.3 2003/04/22 06:32:07 devuser Exp $";
  }

   /**
    * Saves document.
    * @param doc       the document to be saved
    */
  public void saveDocument(EDIDocument doc) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("saveDocument: <- " + doc + ":");

	PreparedStatement	seq = null;
	String seqSql = "SELECT tblDocument_NUM_SEQ.nextval from dual";
	// The next sequence value overwrites any docID already on doc, before the insert. If the
	// sequence returns no row, doc keeps its previous docID.
	seq = conn.prepareCall(seqSql);
	ResultSet rs = seq.executeQuery();
	if (rs.next()) {
		doc.setDocID(rs.getString(1));
	}

	String sql = "INSERT INTO tblDocument (document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID, extInfo, docID) VALUES (?,?,?,?,?,?,?,?,?,?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);
	byte   document[] = doc.getDocument();
	// A null document throws NullPointerException here, after a sequence value has already been
	// consumed. The length argument makes the driver read exactly document.length bytes.
	ByteArrayInputStream bais = new ByteArrayInputStream(document);
	pstmt.setBinaryStream (1, bais, document.length);

	String stan = doc.getStan();
	// A null stan is stored as an empty string.
	pstmt.setString(2, stan == null ? "" : stan );

	// With no signature date, the current date is stored. insDate below is always the current
	// date.
	pstmt.setDate(3, (doc.getSignatureDate() != null) ? new Date(doc.getSignatureDate().getTime()) : new Date(new java.util.Date().getTime()) );
	pstmt.setString(4, doc.getSignatureAlgorithm());
	pstmt.setString(5, doc.getSignatureValue());
	pstmt.setDate(6, new Date(new java.util.Date().getTime()));
	pstmt.setInt(7, doc.getStatus());
	// The certificate must already be stored with its certID set, e.g. by createCertificate(),
	// because tblDocument refers to it by certID.
	pstmt.setInt(8, doc.getCertificate().getCertID());
	pstmt.setString(9, doc.getExtInfo());
	pstmt.setString(10, doc.getDocID());

	pstmt.executeUpdate();
	try{ bais.close();} catch(IOException e){}
	seq.close();
	seq = null;

	pstmt.close();
	pstmt = null;
	syslog.debug("saveDocument: ->.");
  }

   /**
    * Searches the document by signature value.
    * @param signatureValue       signature for the search
    * @return the document
    */
  public EDIDocument findDocument(String signatureValue) throws SQLException {
	EDIDocument doc = null;
	if (syslog.isDebugEnabled())syslog.debug("findDocument: <- " + signatureValue);
	String sql = "SELECT D.docID, D.document, D.stan, D.signatureDate, D.signatureAlgorithm, D.signatureValue, D.insDate, D.status, D.certID, C.publicKey, C.serialNumber, C.validFrom, C.validTo, C.subjectName, C.issuerName, C.algorithmName, C.value, C.version, C.insDate, C.certificateRetrievalURL, D.extInfo, C.KEYALGORITHMNAME FROM tblDocument D, tblCertificate C WHERE (D.signatureValue = ? AND D.certID = C.certID )";

	PreparedStatement	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, signatureValue);
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()){
		// The constructor arguments do not follow the SELECT order. Column 22 (KEYALGORITHMNAME)
		// is the last certificate argument and column 21 (extInfo) the last document argument.
		// Only the first matching row is used, and the result is null when nothing matches.
		doc = new EDIDocument(rs.getString(1), rs.getBytes(2), rs.getString(3), rs.getDate(4), rs.getString(5), rs.getString(6), rs.getDate(7), rs.getInt(8),
			new AppCertificate(rs.getInt(9), rs.getString(10), rs.getString(11), rs.getDate(12), rs.getDate(13), rs.getString(14), rs.getString(15), rs.getString(16), rs.getString(17), rs.getString(18), rs.getDate(19), rs.getString(20), rs.getString(22)),
			rs.getString(21));
	}

	pstmt.close();
	pstmt = null;
	rs = null;
	if (syslog.isDebugEnabled())syslog.debug("findDocument: -> " + doc);
	return doc;
  }

   /**
    * Updates document status in the database.
    * @param doc       document to update
    */
  public void updateDocumentStatus(EDIDocument doc) throws SQLException {
	syslog.debug("updateDocumentStatus: <- status=" + doc.getStatus());
	String sql = "UPDATE tblDocument SET status = ? WHERE (docID = ?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setInt(1, doc.getStatus());
	// Rows are matched by docID, so doc must carry the ID set by saveDocument(). With no matching
	// row, nothing is updated and no error is raised.
	pstmt.setString(2, doc.getDocID());
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
	syslog.debug("updateDocument: ->.");
  }

   /**
    * Saves subject in the database
    * @param client the subject to be saved
    */
  private void saveSubject(Subject client) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("saveSubject: <-" + client + ":");
	String sql = "INSERT INTO tblClient (applicationUserID, license, isCA, certID) VALUES (?,?,?,?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setString(1, client.getApplicationUserID());
	pstmt.setString(2, client.getLicense());
	pstmt.setString(3, client.getIsCA() ? "1" : "0");
	pstmt.setInt(4, client.getCertificate().getCertID());
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
	syslog.debug ("saveSubject: ->." );
  }

   /**
    * Saves the certificate in the database
    * @param certificate the certificate to be saved
    */
  private void saveCertificate(AppCertificate certificate) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("saveCertificate: <- cert=" + certificate);
	String sql = "INSERT INTO tblCertificate (publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, keyAlgorithmName ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setString(1, certificate.getPublicKey());
	pstmt.setString(2, certificate.getSerialNumber());
	// A missing validity date is stored as the epoch (new Date(0)), not as NULL.
	pstmt.setDate(3, (certificate.getValidFrom() == null) ? new Date(0) : new Date(certificate.getValidFrom().getTime()));
	pstmt.setDate(4, (certificate.getValidTo() == null) ? new Date(0) : new Date(certificate.getValidTo().getTime())); 
	pstmt.setString(5, certificate.getSubjectName());
	pstmt.setString(6, certificate.getIssuerName());
	pstmt.setString(7, certificate.getAlgorithmName());
	pstmt.setString(8, certificate.getValue());
	pstmt.setString(9, certificate.getVersion());
	pstmt.setDate(10, new Date(new java.util.Date().getTime()));
	pstmt.setString(11, certificate.getCertificateRetrievalURL());
	pstmt.setString(12, certificate.getKeyAlgorithmName());

	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
	syslog.debug("saveCertificate: ->.");
  }

   /**
    * Saves the certificate to the database and reads back the certID assigned to it.
    * @param certificate the certificate to be saved
    * @return certID of the saved certificate, or -1 if it was not found
    */
  public int createCertificate(AppCertificate certificate) throws SQLException {
	int certID = -1;
	syslog.debug("createCertificate: <-.");

	/*----
	* 	Save certificate, then look up its certID
	*/
	saveCertificate(certificate);

	// certID is assigned by the database and not by the insert above, so it is read back by serial
	// number, subject and issuer. If several rows match, only the first one returned is used. -1
	// means none was found.
	String sql = "SELECT certID FROM tblCertificate WHERE (serialNumber = ? AND subjectName = ? AND issuerName = ?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, certificate.getSerialNumber());
	pstmt.setString(2, certificate.getSubjectName());
	pstmt.setString(3, certificate.getIssuerName());
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		certID = rs.getInt(1);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	syslog.debug("createCertificate: -> certID=" + certID);
	return certID;
  }

   /**
    * Searches the certificate by issuer name and serial number, or, when no serial number is given,
    * by subject name, issuer name and version.
    * @param subjectName 	subjectName
    * @param issuerName 	issuerName
    * @param serialNumber 	serialNumber
    * @param version 		version
    * @return the certificate, or null if not found or the parameters are invalid
    */
  public AppCertificate findCertificate(String subjectName, String issuerName, String serialNumber, String version) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("findCertificate: <- subj=" + subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" + version + ":");
	AppCertificate		cert = null;
	PreparedStatement	pstmt = null;
	String sql = "SELECT certID, publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, KEYALGORITHMNAME FROM tblCertificate WHERE (";

	// A serial number of "0" counts as absent, the same placeholder putCRLEntry stores for a null.
	// The issuer plus serial branch wins whenever it applies, and subjectName is then ignored.
	if (issuerName != null && serialNumber != null && !serialNumber.equals("0")) {
		sql += "issuerName = ? AND serialNumber = ?)";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, issuerName);
		pstmt.setString(2, serialNumber);
	} else if (issuerName != null && subjectName != null && version != null && !version.equals("0")) {
		sql += "subjectName=? AND issuerName = ? AND version = ?)";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, subjectName);
		pstmt.setString(2, issuerName);
		pstmt.setString(3, version);
	} else {
		syslog.error("findCertificate:Invalid parameters.");
		return null;
	}
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		cert = new AppCertificate(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDate(4),
			rs.getDate(5), rs.getString(6), rs.getString(7), rs.getString(8),rs.getString(9),rs.getString(10),rs.getDate(11),rs.getString(12),rs.getString(13));
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	if (syslog.isDebugEnabled())syslog.debug("findCertificate: -> " + ((cert != null) ? ""+cert.getCertID() : "null") + ":");
	return cert;
  }

   /**
    * Creates document in the database
    * @param  doc the document to be saved
    */
  public String createDocument(EDIDocument doc) throws SQLException {
	String docID = null;

	if (syslog.isDebugEnabled())syslog.debug("createDocument: <- " + doc + ":");
	saveDocument(doc);
	// The docID is read back by signature value. If several documents share it, any one of them
	// may be returned, not necessarily the one just saved.
	String sql = "SELECT docID, signatureValue FROM tblDocument WHERE (signatureValue = ?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, doc.getSignatureValue());
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		docID = rs.getString(1);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	syslog.debug("createDocument: -> docID=" + docID + ":");
	return docID;
  }

   /**
    * Creates subject in the database and reads back its userID.
    * @param client               subject
    */
  public int createSubject(Subject client) throws SQLException {
	int userID = -1;

	if (syslog.isDebugEnabled())syslog.debug("createSubject: <- " + client + ":");
	saveSubject(client);
	// The license condition is added only for a non-null license, and parameter 2 is bound only in
	// that case, so the placeholder count always matches. With a null license, any client row of
	// this certificate can be returned.
	String sql = "SELECT userID, license, certID FROM tblClient WHERE (certID = ? " + ((client.getLicense() != null) ? "AND license = ?" : "") +")";
	PreparedStatement	pstmt = conn.prepareStatement(sql);
	pstmt.setInt(1, client.getCertificate().getCertID());
	if (client.getLicense() != null) {
		pstmt.setString(2, client.getLicense());
	}
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		userID = rs.getInt(1);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	syslog.debug("createSubject: -> userID=" + userID + ":");
	return userID;
  }

   /**
    * Changes applicationUserID in tblClient. Key value is userID
    * @param client               subject
    */
  public void updateSubject(Subject client) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("updateSubject: <- " + client + ":");
	String sql = "UPDATE tblClient SET applicationUserID = ? WHERE (userID = ?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setString(1, client.getApplicationUserID());
	// Rows are matched by userID, so an unknown userID changes nothing and raises no error.
	pstmt.setInt(2, client.getUserID());
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
	syslog.debug("updateSubject: ->.");
  }

   /**
    * Searches client by certificate ID
    * @param  certificate client certificate
    * @return client      client
    */
  public Subject findClient(AppCertificate certificate) throws SQLException {
	Subject client = null;
	if (syslog.isDebugEnabled())syslog.debug("findClient: <- " + certificate);
	String sql = "SELECT userID, applicationUserID, license, isCA  FROM tblClient WHERE (certID = ?)";
	PreparedStatement	pstmt = conn.prepareStatement(sql);
	pstmt.setInt(1, certificate.getCertID());

	ResultSet rs = pstmt.executeQuery();
	if (rs.next())
		client = new Subject(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4).equals("1"), certificate);

	pstmt.close();
	pstmt = null;
	rs = null;
	if (syslog.isDebugEnabled())syslog.debug("findClient: -> " + client);
	return client;
  }

   /**
    * Gets the value field from the certificate table by subject name/issuer name/version.
    * @param subject subjectName in the certificate
    * @param issuer  issuer name 
    * @param version version in the certificate
    */
  public String getKey(String subject, String issuer, String version) throws SQLException {
	String value = null;
	syslog.debug("getKey: <- " + subject + ", " + issuer + ", " + version + ":");
	String sql = "SELECT value FROM tblCertificate WHERE ( subjectName = ? AND issuerName = ? AND version = ? )";
	PreparedStatement pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, subject);
	pstmt.setString(2, issuer);
	pstmt.setString(3, version);
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		value = rs.getString(1);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	return value;
  }

   /**
    * Writes the key to the value field of the matching certificate record, inserting a new record if none exists
    * @param subject 		subjectName in the certificate
    * @param version 		version in the certificate
    * @param issuer  		issuer name in the certificate
    * @param value   		key that is stored in field value
    */
  public void setKey(String subject, String version, String issuer, String value) throws SQLException {
	// The parameter order here is subject, version, issuer, while getKey and removeKey take
	// subject, issuer, version.
	String sql;
	syslog.debug("setKey: <- " + subject + "," + issuer + ", " + version + ":");
	sql = "SELECT value FROM tblCertificate WHERE (subjectName = ? AND issuerName = ? AND version = ? )";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setString(1, subject);
	pstmt.setString(2, issuer);
	pstmt.setString(3, version);
	ResultSet rs = pstmt.executeQuery();
	// An existing row with this subject, issuer and version gets only its value replaced.
	// Otherwise a new row is inserted with placeholder data.
	if (rs.next()) {
		pstmt.close();
		sql = "UPDATE tblCertificate SET value = ? WHERE (subjectName = ? AND version = ? AND issuerName = ? )";
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, value);
		pstmt.setString(2, subject);
		pstmt.setString(3, version);
		pstmt.setString(4, issuer);
	} else {
		pstmt.close();
		sql = "INSERT INTO tblCertificate (publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
		pstmt = conn.prepareStatement(sql);
		// The new row has a single space for publicKey, serialNumber and certificateRetrievalURL,
		// and today's date for validFrom, validTo and insDate. keyAlgorithmName is left unset.
		pstmt.setString(1, " ");
		pstmt.setString(2, " ");
		Date d = new Date(new java.util.Date().getTime());
		pstmt.setDate(3, d);
		pstmt.setDate(4, d); 
		pstmt.setString(5, subject);
		pstmt.setString(6, issuer);
		pstmt.setString(7, "MD5withRSA");
		pstmt.setString(8, value);
		pstmt.setString(9, version);
		pstmt.setDate(10, d);
		pstmt.setString(11, " ");
	}
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
	syslog.debug("setKey: ->.");
  }

   /**
    * Deletes the records in the certificate table matching subject name, issuer name and version
    * @param subject 		subjectName in the certificate
    * @param issuer  		issuer name in the certificate
    * @param version 		version in the certificate
    */
  public void removeKey(String subject, String issuer, String version) throws SQLException {
	syslog.debug("removeKey: <- " + subject + ", " + issuer + ", " + version + ":");
	String sql = "DELETE FROM tblCertificate WHERE (subjectName = ? AND issuerName = ? AND version = ? )";
	PreparedStatement pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, subject);
	pstmt.setString(2, issuer);
	pstmt.setString(3, version);
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
  }

   /**
    * Searches the certificate in the certificate revokation list by subject name, issuer name and version
    */
  public boolean isCRLEntry(String subjectName, String issuerName, String serialNumber, String version) throws SQLException {
	boolean reply = false;
	syslog.debug("isCRLEntry: <- subj=" + subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" + version + ":");
	// serialNumber is only logged. The match uses subject, issuer and version.
	String sql = "SELECT version FROM tblCRL WHERE (subjectName = ? AND issuerName = ? AND version = ? )";
	PreparedStatement pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, subjectName);
	pstmt.setString(2, issuerName);
	pstmt.setString(3, version);
	ResultSet rs = pstmt.executeQuery();
	if(rs.next()) {
		reply = true;
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	syslog.debug("isCRLEntry: -> " + reply);
	return reply;
  }

   /**
    * Puts the certificate to CRL unless it is already there; missing parameters are stored as "0"
    */
  public void putCRLEntry(String subjectName, String issuerName, String serialNumber, String version) throws SQLException {
	syslog.debug("putCRLEntry: <- subj=" + subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" + version + ":");
	// Missing values are stored as "0" because SQL NULL never equals NULL. Without this the
	// duplicate check below could never find an earlier entry with a null part, and every call
	// would insert again.
	String sub = (subjectName == null) ? "0" : subjectName;
	String iss = (issuerName == null) ? "0" : issuerName;
	String ser = (serialNumber == null) ? "0" : serialNumber;
	String ver = (version == null) ? "0" : version;
	String sql = "SELECT version FROM tblCRL WHERE (subjectName=? AND issuerName=? AND serialNumber=? AND version=? )";
	PreparedStatement	pstmt = conn.prepareStatement(sql);

	pstmt.setString(1, sub);
	pstmt.setString(2, iss);
	pstmt.setString(3, ser);
	pstmt.setString(4, ver);
	ResultSet rs = pstmt.executeQuery();
	if (rs.next()) {
		pstmt.close();
		pstmt = null;
		return;
	}

	sql = "INSERT INTO tblCRL (subjectName, issuerName, serialNumber, version) VALUES (?,?,?,?)";
	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, sub);
	pstmt.setString(2, iss);
	pstmt.setString(3, ser);
	pstmt.setString(4, ver);
	pstmt.executeUpdate();
	pstmt.close();
	pstmt = null;
  }

   /**
    * Searches client by the certificate. Trying to search the subject by the certificate's issuer name and certificate's subject name.
    * If the found client belongs to another certificate, a client record for this certificate is saved.
    * @param cert     	certificate
    * @return client      client
    */
  public Subject findClientByIssuerAndSubject(AppCertificate cert) throws SQLException {
	Subject client = null;
	syslog.debug("findClientByIssuerAndSubject: <- .");

	String sql = "SELECT tblClient.userID, tblClient.applicationUserID, tblClient.license, tblClient.isCA, tblClient.certID, tblCertificate.certID, tblCertificate.issuerName, tblCertificate.subjectName  FROM tblClient, tblCertificate WHERE (tblClient.certID = tblCertificate.certID AND tblCertificate.issuerName = ? AND tblCertificate.subjectName = ?)";
	PreparedStatement pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, cert.getIssuerName());
	pstmt.setString(2, cert.getSubjectName());
	ResultSet rs = pstmt.executeQuery();
	if(rs.next()) {
		// isCA is stored as the string "1" or "0". Only "1" maps to true.
		client = new Subject(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4).equals("1"), cert);

		// The matched client belongs to a certificate with the same issuer and subject but another
		// certID. A tblClient row linking the same user data to this certificate is inserted. The
		// returned Subject keeps the userID of the older row.
		if (cert.getCertID() != rs.getInt(5))
			saveSubject(client);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	if (syslog.isDebugEnabled())syslog.debug("findClientByIssuerAndSubject: -> client=" + client);
	return client;
  }

   /**
    * Move all documents older than specified date to the arhive
    * @param date    date for the search
    */
  public void moveToArch(java.util.Date date) throws SQLException, ProcessArchiveException {
	syslog.debug("moveToArch: <- date=" + date);
	// A connection of its own, hiding the shared one: other instances' statements on the shared
	// connection would otherwise fall into this transaction and be committed or rolled back with it.
	Connection conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
	try {
		String sql1 = "SELECT docID, document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID FROM tblDocument WHERE insDate < ? ";
		PreparedStatement	pstmt1 = conn.prepareStatement(sql1);
		pstmt1.setDate(1, new Date(date.getTime()));

		String sql2 = "INSERT INTO tblArchDocument (docID, document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID) VALUES (?,?,?,?,?,?,?,?,?)";
		PreparedStatement	pstmt2 = conn.prepareStatement(sql2);

		String sql3 = "DELETE FROM tblDocument WHERE docID = ?";
		PreparedStatement	pstmt3 = conn.prepareStatement(sql3);

		ResultSet rs = pstmt1.executeQuery();

		String docID = null;
		while(rs.next()) {
			docID = rs.getString(1);
			pstmt2.setString(1, docID);
			pstmt2.setBytes(2, rs.getBytes(2));
			pstmt2.setString(3, rs.getString(3));
			pstmt2.setDate(4, rs.getDate(4));
			pstmt2.setString(5, rs.getString(5));
			pstmt2.setString(6, rs.getString(6));
			pstmt2.setDate(7, rs.getDate(7));
			pstmt2.setInt(8, rs.getInt(8));
			pstmt2.setInt(9, rs.getInt(9));
			// copy and delete each document in one transaction
			synchronized (conn) {
				conn.setAutoCommit(false);
				pstmt2.executeUpdate();
				pstmt3.setString(1, docID);
				pstmt3.executeUpdate();
				conn.commit();
				conn.setAutoCommit(true);
			}
		}
		pstmt1.close();
		pstmt1 = null;
		pstmt2.close();
		pstmt2 = null;
		pstmt3.close();
		pstmt3 = null;
	} catch ( SQLException e) {
		// Rollback errors are swallowed so the original SQLException is the one rethrown.
		// Autocommit is restored either way before the connection is closed.
		try { conn.rollback(); } catch( SQLException ex){}
		conn.setAutoCommit(true);
		throw e;
	} finally {
		conn.close();
	}
  }

   /**
    * Searches list of certificates by subject name and issuer name
    * @param subjectName 	subjectName in the certificate
    * @param issuerName 	issuerName in the certificate
    * @return vector of found certificates, empty if both parameters are null
    */
  public Vector findCertificates(String subjectName, String issuerName) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("findCertificates: <- subj=" + subjectName + ", issuer=" + issuerName);
	AppCertificate		cert = null;
	PreparedStatement	pstmt = null;
	if (subjectName == null && issuerName == null) {
		syslog.warn("findCertificates:Invalid parameters.");
		return new Vector();
	}
	// When exactly one of the names is null, the bound NULL makes "= ?" false for every row, so
	// the result is an empty vector rather than a search on the other name.
	String sql = "SELECT certID, publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, KEYALGORITHMNAME FROM tblCertificate WHERE subjectName = ? AND issuerName = ?";
	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, subjectName );
	pstmt.setString(2, issuerName );

	ResultSet rs = pstmt.executeQuery();

	Vector rep = new Vector();
	while (rs.next()) {
		cert = new AppCertificate(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getDate(4),
			rs.getDate(5), rs.getString(6), rs.getString(7), rs.getString(8),
			rs.getString(9),rs.getString(10),rs.getDate(11),rs.getString(12),rs.getString(13));
		rep.add(cert);
	}
	pstmt.close();
	pstmt = null;
	rs = null;
	syslog.debug("findCertificates: -> found " + rep.size() + " certificates");
	return rep;
  }

   /**
    *  Searches the client by key; always returns null here
    *  @param id         key
    *  @return           client 
    */
  public Subject findClient(String id) throws SQLException {
	syslog.debug("findClient: <- id=" + id);
	return null;
  }

   /**
    * Retrieve document by docID
    * @param docID		key
    * @return 			document 
    */
  public byte[] getDocument(String docID) throws SQLException {
	if (syslog.isDebugEnabled())syslog.debug("getDocument: <- id=" + docID);

	if (docID == null) {
		return null;
	}

	PreparedStatement	pstmt = null;
	String sql = "SELECT document FROM tblDocument WHERE docID=?";
	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, docID);

	ResultSet rs = pstmt.executeQuery();

	byte[] answer = null;
	if (rs.next()) {
		answer = rs.getBytes(1);
	}

	rs = null;
	pstmt.close();
	pstmt = null;
	if (syslog.isDebugEnabled()) {
		if (answer != null) {
			// The bytes are decoded with the platform default charset only for the log. The
			// returned array is not altered.
			syslog.debug("getDocument:document value -> " + new String(answer));
		} else {
			syslog.debug("getDocument:document value -> null");
		}
	}
	return answer;
  }

   /**
    * Retrieves text of the document and attributes; the key is matched against docID
    * @param stan		key
    * @return 			vector with 0 - document(byte[]); 1 - extInfo (String)
    */
  public Collection getDocumentAndExtInfo(String stan) throws SQLException {
	Vector v = new Vector();

	syslog.debug("getDocumentAndExtInfo: <- stan=" + stan);
	if (stan == null) {
		return v;
	}
	PreparedStatement	pstmt = null;
	// The argument is matched against docID. The vector holds the document bytes and then extInfo,
	// which is left out when null, so it has 0, 1 or 2 elements.
	String sql = "SELECT document, extInfo FROM tblDocument WHERE docID=?";
	pstmt = conn.prepareStatement(sql);
	pstmt.setString(1, stan);

	ResultSet rs = pstmt.executeQuery();

	String extInfo;
	if (rs.next()) {
		v.add(rs.getBytes(1));

		extInfo = rs.getString(2);
		if (extInfo != null)
			v.add(extInfo);
	}

	rs = null;
	pstmt.close();
	pstmt = null;
	if (syslog.isDebugEnabled()) {
		if (v.size() != 0) {
			syslog.debug("getDocumentAndExtInfo:value -> " + new String((byte[]) v.elementAt(0)));
		} else {
			syslog.debug("getDocumentAndExtInfo:value -> null");
		}
	}
	return v;
  }

   /**
    * Creates temp table which needs by method moveFilesToArch( ) 
    */
  public void createFileTable() throws SQLException {
	// Fails with SQLException if tblFile already exists, so call it once before moveFilesToArch().
	String createTable = "CREATE TABLE tblFile (ID VARCHAR(256), URI1 VARCHAR(128), URI2 VARCHAR(128))";
	Statement st = conn.createStatement();
	st.executeUpdate(createTable);
	st.close();
	st = null;
  }

   /**
    * Removes documents older than the specified date from the local database,
    * inserting an archive entry into the temp table tblFile for each removed document.
    * @param date 		      end of archive time interval
    * @param id 		      archive entry ID
    * @param uri1 		      archive file name
    * @param uri2 		      absolute file path
    */
  public void moveFilesToArch(java.util.Date date, String id, String uri1, String uri2) throws SQLException {
	// A connection of its own, as in moveToArch.
	Connection conn = DriverManager.getConnection(dbURL, dbUser, dbPasswd);
	try {
		String sql1 = "SELECT docID, document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID FROM tblDocument WHERE insDate < ? ";
		PreparedStatement pstmt1 = conn.prepareStatement(sql1);
		pstmt1.setDate(1, new Date(date.getTime()));
		String sql2 = "INSERT INTO tblFile (ID, URI1, URI2) VALUES (?,?,?)";
		PreparedStatement pstmt2 = conn.prepareStatement(sql2);
		String sql3 = "DELETE FROM tblDocument WHERE docID = ?";
		PreparedStatement pstmt3 = conn.prepareStatement(sql3);

		ResultSet rs = pstmt1.executeQuery();
		
		String docID = null;
		while(rs.next()) {
			docID = rs.getString(1);
			pstmt2.setString(1, id);
			pstmt2.setString(2, uri1);
			pstmt2.setString(3, uri2);
			// The same id, uri1 and uri2 row is inserted once per deleted document, so N old
			// documents leave N identical rows in tblFile. The document content itself is not
			// copied anywhere. tblFile must already exist, see createFileTable().
			synchronized (conn) {
				conn.setAutoCommit(false);
				pstmt2.executeUpdate();
				pstmt3.setString(1, docID);
				pstmt3.executeUpdate();
				conn.commit();
				conn.setAutoCommit(true);
			}
		}
		pstmt1.close();
		pstmt1 = null;
		pstmt2.close();
		pstmt2 = null;
		pstmt3.close();
		pstmt3 = null;
	} catch (SQLException se) {
		se.printStackTrace();
		syslog.error("moveFilesToArch:" + se, se);
		conn.rollback();
		conn.setAutoCommit(true);
		throw se;
	} finally {
		conn.close();
	}
  }

   /**
    * Not implemented.
    * @param stan			key
    * @param docID 			new value
    */
  public void updateDocumentID(String stan, String docID) throws SQLException {
	throw new UnsupportedOperationException("Method not implemented");
  }

};
