package com.taltavia.appmod;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import oracle.jdbc.driver.OracleCallableStatement;
import oracle.sql.BLOB;

import org.apache.log4j.Category;

/**
 * Oracle 8 variant of the pooled access manager: document bodies are stored as BLOBs through the
 * Oracle JDBC classes, and connections come from the inherited ds.
 */
public class Ora8PooledDBAccessMgr extends OraPooledDBAccessMgr {
  // For logging
  private static Category syslog = Category.getInstance(Ora8PooledDBAccessMgr.class.getName());

  /**
   * Default constructor, uses OraPooledDBAccessMgr constructor
   * @throws SQLException
   */
  public Ora8PooledDBAccessMgr() throws SQLException {
    // Use superclass constructor
    super();
  }
  
  /**
   * Takes a document ID from the sequence, writes the body into a temporary BLOB and inserts the
   * row, all in one transaction committed at the end. doc keeps the new ID even if the insert is
   * later rolled back.
   */
  public void saveDocument(EDIDocument doc) throws SQLException {
    Connection conn                  = null;
    CallableStatement cstmt          = null;
    PreparedStatement pstmt          = null;
    CallableStatement seq            = null;
    
    if(syslog.isDebugEnabled()) syslog.debug("saveDocument: <- " + doc + ":");
    // First, get Connection from Pool
    try {
      conn = ds.getConnection();
    /** Set AutoCommit to false
     *  There will be several statements within this call. We can use one
     *  transaction here, committed once, when all sub-calls for inserting the
     *  document have been completed. that way, if anything goes wrong, we can
     *  rollback */
      conn.setAutoCommit(false);
      // the document will be inserted into the document table
      // use tblDocument_NUM_SEQ.nextval to get the next document id
      
      String seqSql = "SELECT tblDocument_NUM_SEQ.nextval from dual";
      seq = conn.prepareCall(seqSql);
      ResultSet rs = seq.executeQuery();
      // If the sequence returns no row, doc keeps whatever ID it already had.
      if (rs.next()) {
        doc.setDocID(rs.getString(1));
      }
      
      // The second argument asks DBMS_LOB to cache the temporary LOB. The locator comes back
      // through the OUT parameter and is then filled from Java.
      cstmt = conn.prepareCall("{call DBMS_LOB.createTemporary(?,true)}");
      ((OracleCallableStatement)cstmt).setBlob(1,null);
      cstmt.registerOutParameter(1, java.sql.Types.BLOB);
      cstmt.execute();
      BLOB outBlob = (BLOB) (((OracleCallableStatement)cstmt).getBlob(1));
      /* Open a binary suitable stream to operate on the BLOB value */
      OutputStream os = new BufferedOutputStream(outBlob.getBinaryOutputStream());
      os.write(doc.getDocument());
      os.flush();
      // The stream is closed before the BLOB is bound, so every buffered byte is in the LOB when
      // the INSERT runs.
      os.close();

      // Insert (INSERT statement)
      String sql = "INSERT INTO tblDocument " +
        "(document, stan, signatureDate, signatureAlgorithm, " +
      "signatureValue, insDate, status, certID, extInfo, docID) " +
      "VALUES (?,?,?,?,?,?,?,?,?,?)";
      pstmt = conn.prepareStatement(sql);
      pstmt.setBlob(1,outBlob);
      pstmt.setString(2, doc.getStan());
      // A missing signature date is stored as the current date. java.sql.Date keeps the date part
      // only.
      pstmt.setDate(3, doc.getSignatureDate() != null ? new java.sql.Date(doc.getSignatureDate().getTime()) : new java.sql.Date(new java.util.Date().getTime()));
      pstmt.setString(4, doc.getSignatureAlgorithm());
      pstmt.setString(5, doc.getSignatureValue());
      // insDate is always the time of saving and never comes from doc.
      pstmt.setDate(6, new java.sql.Date(new java.util.Date().getTime()));
      pstmt.setInt(7, doc.getStatus());
      // A certificate must be set on doc. A null one ends in a NullPointerException, which neither
      // catch clause handles.
      pstmt.setInt(8, doc.getCertificate().getCertID());
      pstmt.setString(9, doc.getExtInfo());
      pstmt.setString(10,doc.getDocID());
      pstmt.executeQuery();
      // The temporary LOB is released only after the INSERT has used it.
      cstmt.close();
      cstmt = conn.prepareCall("{call DBMS_LOB.freeTemporary(?)}");
      ((OracleCallableStatement)cstmt).setBlob(1,outBlob);
      cstmt.execute();
      // Single commit point: nothing from this call is visible to others before this line.
      conn.commit();
      if(syslog.isDebugEnabled()) syslog.debug("saveDocument: ->.");
      return;
    } catch (SQLException e) {
      // if the exception indicates a fatal connection error, close it.
      if (isFatal(e)) {
        // Only errors that isFatal accepts lead to ds.close(); others leave it untouched.
        ds.close();
        fatalFlag = true;
      }
      // To be sure that nothing gets inserted, roll back and rethrow the error.
      try {
        // A failing rollback is swallowed so the original SQLException is the one the caller sees.
        if (conn != null)conn.rollback();
      } catch (SQLException ignored) {}
      throw e;
    } catch (IOException e) {
      // Wrapped so callers only have to handle SQLException.
      throw new SQLException("Can't write to Blob:" + e);
    } finally {
      // Clean up
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
      if (seq != null) {
        seq.close();
        seq = null;
      }
      if (cstmt != null) {
        cstmt.close();
        cstmt = null;
      }
      if (conn != null) {
        try {
          // Auto-commit is restored before close so the pooled connection goes back in its default
          // mode.
          conn.setAutoCommit(true);
          conn.close();
        } catch (SQLException ignored) {}
      }
    }
  }
  
  /**
   * Returns the first document with this signature value, joined with its certificate, or null if
   * none matches.
   */
  public EDIDocument findDocument(String signatureValue) throws SQLException {
    Connection conn   = null;
    PreparedStatement pstmt   = null;
    EDIDocument doc     = null;
    
    if(syslog.isDebugEnabled()) syslog.debug("findDocument: <- signatureValue=[" + signatureValue + "]");
    try {
      // Get Connection from Pool
      conn = ds.getConnection();
      // Create Prepared Statement
      String sql = "SELECT D.document, D.docID, D.stan, D.signatureDate, " +
        "D.signatureAlgorithm, D.signatureValue, D.insDate, D.status, D.certID, " +
        "C.publicKey, C.serialNumber, C.validFrom, C.validTo, C.subjectName, " +
        "C.issuerName, C.algorithmName, C.value, C.version, C.insDate, " +
        "C.certificateRetrievalURL, D.extInfo, C.KEYALGORITHMNAME " +
      "FROM tblDocument D, tblCertificate C " +
      "WHERE (D.signatureValue = ? AND D.certID = C.certID )";
        
      pstmt = conn.prepareStatement(sql);
      // Query Values
      pstmt.setString(1, signatureValue);

      // Execute Query
      ResultSet rs = pstmt.executeQuery();
      ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
      // As we can expect only one signature, no while statement is used
      if (rs.next()) {
        int cnt;
        byte[] data = new byte[4096];
        Blob inBlob = rs.getBlob(1);
        
        InputStream is = new BufferedInputStream(inBlob.getBinaryStream());
        // Use standard Java IO to transfer file
        while ((cnt = is.read(data)) != -1) {
          baos.write(data,0,cnt);
        }
        // obtain document from result set, need to turn into byte array
        doc = new EDIDocument(
            rs.getString(2),            
            baos.toByteArray(),
            rs.getString(3), 
            rs.getDate(4), 
            rs.getString(5), 
            rs.getString(6), 
            rs.getDate(7), 
            rs.getInt(8),
            new AppCertificate(
                rs.getInt(9), 
                rs.getString(10), 
                rs.getString(11), 
                rs.getDate(12), 
                rs.getDate(13), 
                rs.getString(14), 
                rs.getString(15), 
                rs.getString(16), 
                rs.getString(17), 
                rs.getString(18), 
                rs.getDate(19),
                rs.getString(20),
                rs.getString(22)),
                rs.getString(21));// extInfo
      }
      
      
      // Close ResultSet, Statement
      rs = null;
      if(syslog.isDebugEnabled()) syslog.debug("findDocument: -> " + doc);
      return doc;
    } catch (SQLException e) {
      // if the exception indicates a fatal connection error, close it.
      if (isFatal(e)) {
        ds.close();
        fatalFlag = true;
      }
      throw e;
    } catch (IOException e) {
      throw new SQLException("Can't read from Blob:" + e);
    } finally {
      // Clean Up
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignored) {}
      }
    }
  }
  
  public byte[] getDocument(String docID) throws SQLException {
    Connection conn     = null;
    PreparedStatement pstmt   = null;
    byte[] document   = null;
    
    syslog.debug("getDocument: <- id=" +  docID);
    try {
      // Get Connection from Pool
      conn = ds.getConnection();
      // A null ID returns null. The connection is already taken at this point and is released in
      // finally.
      if (docID == null) return null;
      String sql = "SELECT document FROM tblDocument WHERE docID=?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, docID);
      ResultSet rs = pstmt.executeQuery();
      if (rs.next()) {
        int cnt = 0;
        byte[] data = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        // Get BLOB column data
        Blob inBlob = rs.getBlob(1);
        
        // Use standard Java IO to transfer file
        InputStream is = new BufferedInputStream(inBlob.getBinaryStream());
        while ((cnt = is.read(data)) != -1) {
          baos.write(data,0,cnt);
        }
        document = baos.toByteArray();
      }
      // Close ResultSet, Statement
      rs = null;
      
      if(syslog.isDebugEnabled()) {
        if (document != null) {
          // Logs the whole body decoded with the platform default charset.
          syslog.debug("getDocument: -> doc=" + new String(document));
        } else {
          syslog.debug("getDocument: -> null");
        }
      }
      return document;
    } catch (SQLException e) {
      // if the exception indicates a fatal connection error, close it.
      if (isFatal(e)) {
        ds.close();
        fatalFlag = true;
      }
      throw e;
    } catch (IOException e) {
      throw new SQLException("Can't read from Blob:" + e);
    } finally {
      // Clean Up
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignored) {}
      }
    }
  }
  
  /**
   * Returns an empty Vector when stan is null or no row matches. Otherwise element 0 is the
   * document bytes and element 1, if present, is extInfo. The stan value is matched against the
   * docID column.
   */
  public Collection getDocumentAndExtInfo(String stan) throws SQLException {
    Connection conn     = null;
    PreparedStatement pstmt   = null;
    Vector v = new Vector();
    syslog.debug("getDocumentAndExtInfo: <- stan =" +  stan);
    try {
      // Get Connection from Pool
      conn = ds.getConnection();
      if (stan == null) return v;
      String sql = "SELECT document, extInfo FROM tblDocument WHERE docID=?";
      pstmt = conn.prepareStatement(sql);
      pstmt.setString(1, stan);
      ResultSet rs = pstmt.executeQuery();
      // As we can expect only one or no document, no while statement is used
      if (rs.next()) {
        int cnt = 0;
        byte[] data = new byte[4096];
        ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
        // Get BLOB column data
        Blob inBlob = rs.getBlob(1);
        
        // Use standard Java IO to transfer file
        InputStream is = new BufferedInputStream(inBlob.getBinaryStream());
        while ((cnt = is.read(data)) != -1) {
          baos.write(data,0,cnt);
        }
        v.add(baos.toByteArray());
        String extInfo = rs.getString(2);
        if (extInfo != null) {
          v.add(extInfo);
        }
      }
      
      // Close ResultSet, Statement
      rs = null;
      if(syslog.isDebugEnabled()) {
        if (v.size() != 0) {
          // When the Vector is not empty, element 0 is always the byte[] added above.
          syslog.debug("getDocumentAndExtInfo: -> doc =" +  new String((byte[])v.elementAt(0)));
        } else {
          syslog.debug("getDocumentAndExtInfo: -> doc -> null");
        }
      }
      return v;
    } catch (SQLException e) {
      // if the exception indicates a fatal connection error, close it.
      if (isFatal(e)) {
        ds.close();
        fatalFlag = true;
      }
      throw e;
    } catch (IOException e) {
      throw new SQLException("Can't read from Blob:" + e);
    } finally {
      // Clean Up
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
      if (conn != null) {
        try {
          conn.close();
        } catch (SQLException ignored) {}
      }
    }
  }

}
