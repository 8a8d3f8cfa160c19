package com.taltavia.appmod;

import com.taltavia.arch.ProcessArchiveException;
import com.taltavia.tools.Cfg;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Vector;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

import org.apache.log4j.Category;

/**
 * Pooled Oracle version of application management module
 */
public class OraPooledDBAccessMgr implements AppConstants, DBAccess
{
  
  /**
   * Logger, lock, settings and cache are static, so every instance shares one connection cache.
   */
  private static Category syslog = 
    Category.getInstance (OraPooledDBAccessMgr.class.getName ());

  /** flag used to indicate a fatal error */
  protected static volatile boolean fatalFlag = false;
  
  /** serialization control object */
  private static Object lock = new Object ();
  
  /**
   * These are filled by the first constructor call and reused by every later instance.
   */
  protected static String       dbURL   = null;
  protected static String       dbUser   = null;
  protected static String       dbPasswd   = null;
  protected static OracleConnectionCacheImpl ds;
  
  /**
   * The first call reads the settings; later calls find dbURL set and only create the cache if ds
   * is still null or a fatal error has closed it (fatalFlag).
   */
  public OraPooledDBAccessMgr () throws SQLException
  {    
    if (dbURL != null)
    {
      synchronized (lock)
      {
        if (ds == null || fatalFlag)
        {
          fatalFlag = false;
          ds = new OracleConnectionCacheImpl();

          ds.setURL (dbURL);
          ds.setUser (dbUser);
          ds.setPassword (dbPasswd);
          // At most ten connections are handed out at once. Methods that call another save method
          // hold two.
          ds.setMaxLimit (10);
          
          syslog.debug ("::OraPooledDBAccessMgr:" +
            "active size=" + ds.getActiveSize () +
            ", cache size=" + ds.getCacheSize () +
            ", max limit=" + ds.getMaxLimit () +
            ", min limit=" + ds.getMinLimit () +
            ", schema=" + ds.getCacheScheme ());
        }
      }
      return;
    }
    
    dbURL      = Cfg.getProperty ("dbURL");
    dbUser     = Cfg.getProperty ("dbUser");
    dbPasswd   = Cfg.getProperty ("dbPassword");
    
    if (dbURL == null ||
        dbUser == null ||
        dbPasswd == null)
    {
      syslog.error ("::OraPooledDBAccessMgr:Invalid value(s): appURL | appUser | appPassword");
      // A missing setting stops the whole JVM, so callers never get an exception for it.
      System.exit (-1);
    }
        
    // The lock keeps two threads that both see ds as null from creating two caches.
    synchronized (lock)
    {
      if (ds == null || fatalFlag)
      {
        fatalFlag = false;
        ds = new OracleConnectionCacheImpl();
        
        ds.setURL (dbURL);
        ds.setUser (dbUser);
        ds.setPassword (dbPasswd);
        ds.setMaxLimit (10);
          
        syslog.debug ("::OraPooledAppMgr:" +
            "active size=" + ds.getActiveSize () +
            ", cache size=" + ds.getCacheSize () +
            ", max limit=" + ds.getMaxLimit () +
            ", min limit=" + ds.getMinLimit () +
            ", schema=" + ds.getCacheScheme ());
      }
    }
  }
  
  public void close ()
  {
  }
  
  public static String classVersion ()
  {
    return "%R%,%L%,%S%, %G%";
  }
  
  /**
   * Allows an application to save an EDI document to the Hybrid Archive.
   *
   * Precondition:        none
   * Postcondition:       NONE
   *
   *
   * @param   a reference to an 'EDIDocument' object to be saved.
   * @exception SQLException - when any SQL error happen
   */
   public void saveDocument (EDIDocument doc) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;
      PreparedStatement seq = null;              
   
     if (syslog.isDebugEnabled ()) syslog.debug ("saveDocument: <- " + doc + ":");
     try
     {
       // Each method takes its own pooled connection and returns it in finally.
       conn = ds.getConnection();
       
       
       // The sequence value is fetched first, so doc carries its new docID before the insert. It
       // keeps that ID even if the insert then fails.
       String         seqSql = "SELECT tblDocument_NUM_SEQ.nextval from dual";
       // This returns a CallableStatement, which is also a PreparedStatement.
       seq = conn.prepareCall (seqSql);
       ResultSet rs = seq.executeQuery ();
       
       // With no row, doc keeps whatever docID it already had.
       if (rs.next ())
       {
        doc.setDocID (rs.getString (1));
       }
       
       
       String         sql = "INSERT INTO tblDocument (document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID, extInfo, docID) VALUES (?,?,?,?,?,?,?,?,?,?)";
       pstmt = conn.prepareStatement (sql);
       byte[] document = doc.getDocument ();
       ByteArrayInputStream bais = new ByteArrayInputStream (document);
       // The document bytes must not be null, since their length is read here.
       pstmt.setBinaryStream (1, bais, document.length );
       pstmt.setString (2, doc.getStan ());
       // A missing signature date is stored as the current date.
       pstmt.setDate (3, ((doc.getSignatureDate () != null)?new java.sql.Date (doc.getSignatureDate ().getTime ()):new java.sql.Date (new java.util.Date ().getTime ())));
       pstmt.setString (4, doc.getSignatureAlgorithm ());
       pstmt.setString (5, doc.getSignatureValue ());
       pstmt.setDate (6, new java.sql.Date (new java.util.Date().getTime ()));
       pstmt.setInt (7, doc.getStatus ());
       // doc must carry a certificate whose certID already exists.
       pstmt.setInt (8, doc.getCertificate ().getCertID ());
       pstmt.setString (9, doc.getExtInfo ());
       pstmt.setString (10, doc.getDocID ());
       pstmt.executeUpdate ();
       
       try
       {
         // Closing a ByteArrayInputStream has no effect, so the exception is ignored.
         bais.close ();
       }
       catch (IOException e)
       {
       }
       
       syslog.debug ("saveDocument: ->.");
     }
     catch (SQLException sqle)
     {
       // A fatal error closes the whole static cache, which every instance shares. The exception
       // is still rethrown.
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       // Statements are closed before the connection is handed back to the cache. Closing a
       // statement also closes its result set.
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (seq != null)
       {
         seq.close ();
         seq = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
   * Allows an application to find an EDI document that matches 
   * the signature value.
   *
   * Precondition:        none
   * Postcondition:       NONE
   *
   * @param   the value of the 'signature' clement in a Digital Signature.
   * @returns a EDIDocument object that matches the specified signature.
   * @exception SQLException - when any RDB error happen
   */
  public EDIDocument findDocument (String signatureValue) throws SQLException
  {
     Connection        conn = null; 
     PreparedStatement pstmt  = null;
     EDIDocument       doc  = null;            
   
     if (syslog.isDebugEnabled ()) syslog.debug ("findDocument: <- signatureValue=" + signatureValue + ":");
     try
     {
       conn = ds.getConnection();
       
       // Only documents whose certID has a certificate row are found, and only the first match is
       // returned.
       String sql = "SELECT D.docID, D.document, D.stan, D.signatureDate, D.signatureAlgorithm, D.signatureValue, D.insDate, D.status, D.certID, C.publicKey, C.serialNumber, C.validFrom, C.validTo, C.subjectName, C.issuerName, C.algorithmName, C.value, C.version, C.insDate, C.certificateRetrievalURL, D.extInfo, C.KEYALGORITHMNAME FROM tblDocument D, tblCertificate C WHERE (D.signatureValue = ? AND D.certID = C.certID )";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, signatureValue);
       ResultSet rs = pstmt.executeQuery ();
       
       if (rs.next ())
       {
        // Column 22 (key algorithm) is read before column 21 (extInfo) because the certificate is
        // built inside the document constructor. Column 9 is D.certID.
        doc = new EDIDocument (
          rs.getString (1), //docID
          rs.getBytes (2), //doc
          rs.getString (3), //stan
          rs.getDate (4), //signDate
          rs.getString (5), //alg
          rs.getString (6), //value
          rs.getDate (7), //insDate
          rs.getInt (8), //status
          new AppCertificate (
            rs.getInt (9),
            rs.getString (10), //publicKey
            rs.getString (11), //serialNumber
            rs.getDate (12), //validFrom
            rs.getDate (13), //validTo
            rs.getString (14), //subjectName
            rs.getString (15), //issuerName
            rs.getString (16), //algorithmName
            rs.getString (17), //value
            rs.getString (18), //version
            rs.getDate (19), //insDate2
            rs.getString (20),
            rs.getString (22) //algorithmKeyName
          ),
          rs.getString (21)
        );
       }
       // Clearing the reference does not close the result set; closing pstmt in finally does.
       rs = null;

       if (syslog.isDebugEnabled ()) syslog.debug ("findDocument: -> " + doc + ":");
       return doc;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
  }
  
  /**
   * Allows an application to update only an EDI document status
   * 
   * Precondition:        NONE
   * Postcondition:       NONE
   *
   * @param   doc - a reference to an EDIDocument object containing update information
   * @exception SQLException - when any SQL error happen
   */
  public void updateDocumentStatus (EDIDocument doc) throws SQLException
  {
     Connection        conn = null;
     PreparedStatement pstmt  = null;
                 
     syslog.debug ("updateDocumentStatus: <- status=" + doc.getStatus () + ":");
     try
     {
       conn = ds.getConnection();
       
       // Matching no docID is not reported.
       String sql = "UPDATE tblDocument SET status = ? WHERE (docID = ?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setInt (1, doc.getStatus ());
       pstmt.setString (2, doc.getDocID ());
       pstmt.executeUpdate ();
       
       syslog.debug ("updateDocument: ->.");
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
  }
  
  /**
   * Allows an application to save a Subject (client) to the Hybrid Archive.
   *
   * Precondition:        none
   * Postcondition:       NONE
   *
   *
   * @param   a reference to a 'Subject' object to be saved.
   * @exception SQLException - when any SQL error happen
   */
   private void saveSubject (Subject client) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;
      
     if (syslog.isDebugEnabled ()) syslog.debug ("saveSubject: <- client=" + client + ":");
     try
     {
       conn = ds.getConnection ();

       String         sql = "INSERT INTO tblClient (applicationUserID, license, isCA, certID) VALUES (?,?,?,?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, client.getApplicationUserID ());
       pstmt.setString (2, client.getLicense ());
       // isCA is stored as "1" or "0". findClient and findClientByIssuerAndSubject map only "1"
       // back to true.
       pstmt.setString (3, ((client.getIsCA ())?"1":"0"));
       pstmt.setInt (4, client.getCertificate ().getCertID ());
       pstmt.executeUpdate ();
       syslog.debug ("saveSubject: ->.");
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
   * Allows an application to save a Certificate to the Hybrid Archive.
   *
   * Precondition:        none
   * Postcondition:       NONE
   *
   *
   * @param   a reference to a 'Certificate' object to be saved.
   * @exception SQLException - when any SQL error happen
   */
   private void saveCertificate (AppCertificate certificate) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;

     if (syslog.isDebugEnabled ()) syslog.debug ("saveCertificate: <-" + certificate + ":");
     try
     {
       conn = ds.getConnection ();

       // certID is not bound here; createCertificate reads it back by serial number, subject and
       // issuer.
       String         sql = "INSERT INTO tblCertificate (publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, KEYALGORITHMNAME ) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, certificate.getPublicKey ());
       pstmt.setString (2, certificate.getSerialNumber ());
       // A null validity date is stored as millisecond 0, not as SQL NULL, so it reads back as
       // that instant rather than null.
       pstmt.setDate   (3, ((certificate.getValidFrom () == null)?new java.sql.Date (0L):new java.sql.Date (certificate.getValidFrom ().getTime ())));
       pstmt.setDate   (4, ((certificate.getValidTo () == null)?new java.sql.Date (0L):new java.sql.Date (certificate.getValidTo ().getTime ())));
       pstmt.setString (5, certificate.getSubjectName ());
       pstmt.setString (6, certificate.getIssuerName ());
       pstmt.setString (7, certificate.getAlgorithmName ());
       pstmt.setString (8, certificate.getValue ());
       pstmt.setString (9, certificate.getVersion ());
       pstmt.setDate   (10, new java.sql.Date (new java.util.Date ().getTime ()));
       pstmt.setString (11, certificate.getCertificateRetrievalURL ());
       
       syslog.debug ("saveCertificate:: keyAlgorithmName = " + certificate.getKeyAlgorithmName ());
       
       pstmt.setString (12, certificate.getKeyAlgorithmName ());
       pstmt.executeUpdate ();
       syslog.debug ("saveCertificate: ->.");
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   
   /**
   * Allows an application to create a new Certificate in the Hybrid Archive so that later 
   * can be linked to a new Subject.
   *
   * Precondition:        none
   * Postcondition:       NONE
   *
   *
   * @param   a reference to a 'Certificate' object to be saved.
   * @exception SQLException - when any RDB error happen
   */
   public int createCertificate (AppCertificate certificate) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;
      int                answer = -1;
   
     syslog.debug ("createCertificate: <-");
     try
     {
       // This connection stays open while saveCertificate takes a second one, so each call holds
       // two of the ten pooled connections.
       conn = ds.getConnection ();
       
       // The insert runs on the other connection and must be visible to the SELECT below. The
       // certID is never bound in the insert and is read back here.
       saveCertificate (certificate);

       // If several certificates share the serial, subject and issuer, the first row returned
       // wins. The result is -1 when nothing matches.
       String sql = "SELECT certID FROM tblCertificate WHERE (serialNumber = ? AND subjectName = ? AND issuerName = ?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, certificate.getSerialNumber ());
       pstmt.setString (2, certificate.getSubjectName ());
       pstmt.setString (3, certificate.getIssuerName ());
       ResultSet rs = pstmt.executeQuery ();
       
       if (rs.next ())
       {
        answer = rs.getInt (1);
       }
       rs = null;
       syslog.debug ("createCertificate: -> " + answer + ":");
       
       return answer;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   
   /**
   * Allows an application to find an Certificate in the Hybrid Archive based on the
   * serial number of this certificate and the issuer name. It will return
   * an object of type 'Certificate'. 
   *
   * Precondition:        NONE
   * Postcondition:       NONE
   *
   * @param    certificate's subjectName
   * @param    certificate's issuerName
   * @param    certificate's serial number
   * @param    certificate's version
   * @returns  the matching Certificate object if found, 'null' otherwise.
   * @exception SQLException - when any RDB error happen
   */
   public AppCertificate findCertificate (String subjectName,
                                       String issuerName, 
                                       String serialNumber,
                                       String version) throws SQLException
   {
      Connection        conn = null; 
      PreparedStatement pstmt  = null;
      AppCertificate            cert = null;
   
     if (syslog.isDebugEnabled ()) syslog.debug ("findCertificate: <- subj=" +
       subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" +
       version + ":");
     try
     {
       conn = ds.getConnection();
       String sql = "SELECT certID, publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, KEYALGORITHMNAME FROM tblCertificate WHERE (";
       // The issuer plus serial number lookup is preferred. A serial or version of "0" counts as
       // absent.
       if (issuerName != null && 
           serialNumber != null && serialNumber.equals ("0") == false)
       {
         sql = sql + "issuerName = ? AND serialNumber = ?)";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, issuerName);
         pstmt.setString (2, serialNumber);
       }
       else if (issuerName != null && 
                subjectName != null &&
                version != null && version.equals ("0") == false)
       {
         sql = sql + "subjectName=? AND issuerName = ? AND version = ?)";
         pstmt = conn.prepareStatement (sql);         
         pstmt.setString (1, subjectName);
         pstmt.setString (2, issuerName);
         pstmt.setString (3, version);
       }
       else
       {
         syslog.warn ("findCertificate:Invalid parameters.");
         // No query runs on this path. The connection taken above is still returned by finally,
         // and pstmt stays null.
         return null;
       }
       ResultSet rs = pstmt.executeQuery ();
       
       if (rs.next ())
       {
        cert = new AppCertificate (
          rs.getInt (1),
          rs.getString (2),
          rs.getString (3),
          rs.getDate   (4),
          rs.getDate   (5),
          rs.getString (6),
          rs.getString (7),
          rs.getString (8),
          rs.getString (9),
          rs.getString (10),
          rs.getDate   (11),
          rs.getString (12),
          rs.getString (13) //keyAlgorithmName
        );
       }
       rs = null;
       if (syslog.isDebugEnabled ()) syslog.debug ("findCertificate: -> " + ((cert != null)?(cert.getCertID () + ""):"null") + ":");
       return cert;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }

  /**
   * Allows an application to create a new EDI document in the Hybrid 
   * Archive so its docID can be used later
   *
   * Precondition:        the digital signature value should be valid against 
   *                      the associated Certificate.
   * Postconditio:        NONE
   *
   * @param   a reference to an 'EDIDocument' object to be created.
   * @return a String docID
   * @exception SQLException - when any RDB error happen
   */
  public String createDocument (EDIDocument doc) throws SQLException
  {
     Connection        conn = null;
     PreparedStatement pstmt  = null;
     String                 docID = null;
     
     if (syslog.isDebugEnabled ()) syslog.debug ("createDocument: <- " + doc + ":");
     try
     {
       // This connection stays open while saveDocument uses a second one.
       conn = ds.getConnection ();
       
       // saveDocument also writes the new docID into doc.
       saveDocument (doc);
       
       // The document is found again by its signature value. If values repeat, whichever row the
       // database returns first is reported.
       String sql = "SELECT docID, signatureValue FROM tblDocument WHERE (signatureValue = ?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, doc.getSignatureValue ());
       ResultSet rs = pstmt.executeQuery ();

       if (rs.next ())
       {
        docID = rs.getString (1);
       }
       rs = null;
       syslog.debug ("createDocument: -> " + docID + ":");
       return docID;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   
   /**
   * Allows an application to create a new Subject (client) in the Hybrid Archive.
   *
   * Precondition:        The Certificate associated with the Subject object has already 
   *                      been saved.
   * Postcondition:       NONE
   *
   *
   * @param   a reference to an object of type 'Subject' to be saved.
   * @exception SQLException - when any RDB error happen
   */
   public int createSubject (Subject client) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;
      // The result is the userID of the first matching client row, or -1 when none matches.
      int                answer = -1;
              
     if (syslog.isDebugEnabled ()) syslog.debug ("createSubject: <- " + client + ":");
     try
     {
       conn = ds.getConnection ();
       
       saveSubject (client);
       
       // The license condition is added only when a license is present, so the placeholder count
       // matches the bindings below.
       String sql = "SELECT userID, license, certID FROM tblClient WHERE (certID = ? " + ((client.getLicense () != null)?"AND license = ?":"") + ")";
       pstmt = conn.prepareStatement (sql);
       pstmt.setInt (1, client.getCertificate ().getCertID ());
       if (client.getLicense () != null) pstmt.setString (2, client.getLicense ());
       ResultSet rs = pstmt.executeQuery ();
       if (rs.next ())
       {
        answer = rs.getInt (1);
       }
       rs = null;
       syslog.debug ("createSubject: -> " + answer + ":");
       return answer;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
   * Allows an application to update only the applicationUserId part of a Subject (client)
   *
   * Precondition:        NONE
   * Postconditio:        NONE
   *
   * @param   a reference to an object of type 'Subject' that contains the ID of the client
   *           as well as the updated data
   * @return NONE
   * @exception SQLException - when any RDB error happen
   */
   public void updateSubject (Subject client) throws SQLException
   {
      Connection        conn = null;
      PreparedStatement pstmt  = null;
                   
     if (syslog.isDebugEnabled ()) syslog.debug ("updateSubject: <- " + client + ":");
     try
     {
       conn = ds.getConnection ();
       // Only applicationUserID changes, and the row is picked by userID.
       String sql = "UPDATE tblClient SET applicationUserID = ? WHERE (userID = ?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, client.getApplicationUserID ());
       pstmt.setInt (2, client.getUserID ());
       pstmt.executeUpdate ();
       
       syslog.debug ("updateSubject: ->.");
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
      
   /**
   * Allows an application to find a Subject based on the certificate
   * provided. It will return a complete 'Subject' object.
   *
   * Precondition:        NONE
   * Postcondition:       NONE
   *
   * @param    a reference to the 'Certificate' of the client.
   * @returns   the matching client if found, 'null' otherwise.
   * @exception SQLException - when any RDB error happen
   */
   public Subject findClient (AppCertificate certificate) throws SQLException
   {
      Connection        conn = null; 
      PreparedStatement pstmt  = null;
      Subject           client = null;
      
     if (syslog.isDebugEnabled()) syslog.debug ("findClient: <- " + certificate);
     try
     {
       conn = ds.getConnection();
       
       String sql = "SELECT userID, applicationUserID, license, isCA  FROM tblClient WHERE (certID = ?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setInt (1, certificate.getCertID ());
       ResultSet rs = pstmt.executeQuery ();
       
       if (rs.next ())
       {
        // The isCA column must be non-null; "1" maps to true and anything else to false.
        client = new Subject (
          rs.getInt (1),
          rs.getString (2),
          rs.getString (3),
          rs.getString (4).equals ("1"),
          certificate
        );
       }
       rs = null;
       if (syslog.isDebugEnabled ()) syslog.debug ("findClient: -> " + client);
       return client;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
  }
  
  /**
   * Allows an application to get the key value stored for the given
   * subject, issuer and version.
   *
   * @param   the subject's common name
   * @param   the issuer's common name
   * @param   the version of the certificate
   * @returns a String with the stored key value, 'null' if not found.
   * @exception SQLException - when any RDB error happen
   */
  public String getKey (String subject, String issuer, String version) throws SQLException
  {
     Connection        conn = null; 
     PreparedStatement pstmt  = null;
     String            value = null;
     
     syslog.debug ("getKey: <- " + subject + ", " + issuer + ", " + version + ":");
     try
     {
       conn = ds.getConnection();
       
       // The first matching row's value is returned, or null when none matches.
       String sql = "SELECT value FROM tblCertificate WHERE ( subjectName = ? AND issuerName = ? AND version = ? )";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, subject);
       pstmt.setString (2, issuer);
       pstmt.setString (3, version);
       ResultSet rs = pstmt.executeQuery ();
       if (rs.next ())
       {
        value = rs.getString (1);
       }
       rs = null;
       return value;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
   * Save (add or update) a key for a specified subject, version and issuer combination.
   * If a key already exists it will be replaced.
   * 
   * @param   a String with the subject's distinguished name.
   * @param   a String with the version of the key.
   * @param   a String with the issuer's distinguished name.
   * @param   a String with the 509-encoded key to be saved.
   * @exception SQLException - when any RDB error happen
   */
  public void setKey (String subject, String version, String issuer, String value) throws SQLException
  {
     // The parameter order is subject, version, issuer, which differs from getKey and removeKey
     // (subject, issuer, version).
     Connection        conn = null; 
     PreparedStatement pstmt  = null;
     
     syslog.debug ("setKey: <- " + subject + "," + issuer + ", " + version + ":");
     try
     {
       conn = ds.getConnection();
       
       String sql = "SELECT value FROM tblCertificate WHERE (subjectName = ? AND issuerName = ? AND version = ? )";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, subject);
       pstmt.setString (2, issuer);
       pstmt.setString (3, version);
       ResultSet rs = pstmt.executeQuery ();

       // An existing row for subject, issuer and version decides between updating its value and
       // inserting a new one.
       if (rs.next ())
       {
         pstmt.close ();
         // value must be non-null, since its length is logged.
         syslog.debug ("setKey:update " + value.length () + " bytes.");
         sql = "UPDATE tblCertificate SET value = ? WHERE (subjectName = ? AND version = ? AND issuerName = ? )";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, value);
         pstmt.setString (2, subject);
         pstmt.setString (3, version);
         pstmt.setString (4, issuer);
       }
       else
       {
         pstmt.close ();
         syslog.debug ("setKey:insert " + value.length () + "bytes.");
         // The inserted row has " " for publicKey, serialNumber and the retrieval URL, today's
         // date for both validity dates, and a fixed algorithm name. KEYALGORITHMNAME is not set.
         sql = "INSERT INTO tblCertificate (publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, " ");
         pstmt.setString (2, " ");
         java.sql.Date d = new java.sql.Date (new java.util.Date ().getTime ());
         pstmt.setDate  (3, d);
         pstmt.setDate  (4, d);
         pstmt.setString (5, subject);
         pstmt.setString (6, issuer);
         pstmt.setString (7, "MD5withRSA");
         pstmt.setString (8, value);
         pstmt.setString (9, version);
         pstmt.setDate (10, d);
         pstmt.setString (11, " ");
       }
       pstmt.executeUpdate ();
       syslog.debug ("setKey: ->.");
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
   * Remove a key for a specified subject, version and issuer combination.
   * If there is a problem creating or executing the logical database
   * transaction an 'SQLException' is thrown.
   *
   * @param   a String with the subject's distinguished name.
   * @param   a String with the issuer's distinguished name.
   * @param   a String with the subject's version.
   * @exception SQLException - when any RDB error happen
   */
  public void removeKey (String subject, String issuer, String version) throws SQLException
  {
     Connection        conn = null; 
     PreparedStatement pstmt  = null;

     syslog.debug ("removeKey: <- " + subject + ", " + issuer + ", " + version + ":");
     try
     {
       conn = ds.getConnection();

       // Every row matching the three names is deleted; matching none is not an error.
       String sql = "DELETE FROM tblCertificate WHERE (subjectName = ? AND issuerName = ? AND version = ? )";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, subject);
       pstmt.setString (2, issuer);
       pstmt.setString (3, version);
       pstmt.executeUpdate ();
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
  
   /**
    * boolean isCRLEntry (String subject, String issuer, String serialNum, String version) 
    *
    * This method returns 'true' if the specified Certificate belongs to the Certificate Revocation List
    * (CRL). 
    *
    * @param   - String with subject
    * @param   - String with issuer
    * @param   - String with serial number
    * @param   - String with version
    * @returns boolean - 'true' if is on the CRL, 'false' otherwise.
    * @exception SQLException - when database error occurs
    */
  public boolean isCRLEntry (String subjectName, String issuerName, String serialNumber, String version) throws SQLException
   {
      Connection        conn = null; 
      PreparedStatement pstmt  = null;
      boolean           reply = false;
      String            sql = null;
   
     syslog.debug ("isCRLEntry: <- subj=" +
       subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" +
       version + ":");

     try
     {
       conn = ds.getConnection();
       
       // A serial number of "0" counts as absent. If neither branch applies, no query runs and the
       // method returns false.
       if (issuerName != null && 
           serialNumber != null && serialNumber.equals ("0") == false)
       {
         // The serial number is bound to the version column on purpose: putCRLEntry copies the
         // serial number into version whenever issuer and serial are both present, so a lookup by
         // issuer plus version finds those rows.
         sql = "SELECT serialNumber FROM tblCRL WHERE (issuerName = ? AND version = ?)";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, issuerName);
         pstmt.setString (2, serialNumber);
         ResultSet rs = pstmt.executeQuery ();
         if (rs.next ())
         {
          rs = null;
          reply = true;
         }
       }
       else if (issuerName != null && 
                subjectName != null && 
                version != null && version.equals ("0") == false)
       {
         sql = "SELECT version FROM tblCRL WHERE (subjectName = ? AND issuerName = ? AND version = ?)";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, subjectName);
         pstmt.setString (2, issuerName);
         pstmt.setString (3, version);
         ResultSet rs = pstmt.executeQuery ();

         if (rs.next ())
         {
          rs = null;
          reply = true;
         }
       }
       syslog.debug ("isCRLEntry: -> " + reply);
       return reply;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
   
   /**
    * void putCRLEntry (String subject, String issuer, String serialNum, String version)
    *
    * This method places the specified certificate in the Certificate 
    * Revocation List(CRL). Once it is in the CRL the 'isCRLEntry' 
    * method will return true. The input certificate does not need
    * to exist in the database. If an entry for the certificate already
    * exists, this method does nothing.
    *
    * @param   - String with subject
    * @param   - String with issuer
    * @param   - String with serial number
    * @param   - String with version
    * 
    * @exception SQLException - when database error occurs
    */
  public void putCRLEntry (String subjectName, String issuerName, String serialNumber, String version) throws SQLException
   {
      Connection        conn = null; 
      PreparedStatement pstmt  = null;
      String            sql = null;

     syslog.debug ("putCRLEntry: <- subj=" +
       subjectName + ", issuer=" + issuerName + ", #=" + serialNumber + ", vers=" +
       version + ":");

     // The existence check runs on its own pooled connection before this method takes one. When
     // isCRLEntry matches neither of its lookups, it returns false, so such entries are inserted
     // again on every call.
     if (isCRLEntry(subjectName,issuerName,serialNumber,version))
     {
       return;
     }

     try
     {
       conn = ds.getConnection();
       
       // Null parts are stored as "0", the same value that isCRLEntry and findCertificate treat as
       // absent.
       String sub = (subjectName == null) ? "0" : subjectName;
       String iss = (issuerName  == null) ? "0" : issuerName;
       String ser = (serialNumber== null) ? "0" : serialNumber;
       String ver = (version     == null) ? "0" : version;
       
       // With issuer and serial both set, the serial also becomes the version, which is what the
       // first branch of isCRLEntry searches on. For example, issuer "X", serial "12" and version
       // null store the row ("0", "X", "12", "12").
       if (!iss.equals("0") && !ser.equals("0"))
         ver = ser;
       
       
       sql = "INSERT INTO tblCRL (subjectName, issuerName, serialNumber, version) VALUES (?,?,?,?)";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, sub);
       pstmt.setString (2, iss);
       pstmt.setString (3, ser);
       pstmt.setString (4, ver);
       pstmt.executeUpdate ();
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
  
   /**
    * Allows an application to find a Subject based on the issuer
    * and subject names provided in the 'Certificate' object. It will return
    * a complete 'Subject' object but in contrast with 'findClient()' the
    * returned object can contain a 'Certificate' object that is completely 
    * different from the one used as an input parameter.
    *
    * Precondition:        NONE
    * Postcondition:       NONE
    *
    * @param    a reference to an object of type 'Certificate'.
    * @returns  the matching Subject if found, 'null' otherwise.
    * @exception SQLException - when this method fails
    */
  public Subject findClientByIssuerAndSubject (AppCertificate cert) throws SQLException
   {
     Connection        conn = null; 
     PreparedStatement pstmt  = null;
     Subject                subject   = null;        
    
    if (syslog.isDebugEnabled ()) syslog.debug ("findClientByIssuerAndSubject: <- " + cert);
    try
    {
      conn = ds.getConnection();
      
      String sql = "SELECT tblClient.userID, tblClient.applicationUserID, tblClient.license, tblClient.isCA, tblClient.certID, tblCertificate.certID, tblCertificate.issuerName, tblCertificate.subjectName  FROM tblClient, tblCertificate WHERE (tblClient.certID = tblCertificate.certID AND tblCertificate.issuerName = ? AND tblCertificate.subjectName = ?)";
      pstmt = conn.prepareStatement (sql);
      pstmt.setString (1, cert.getIssuerName ());
      pstmt.setString (2, cert.getSubjectName ());
      ResultSet rs = pstmt.executeQuery ();
       
      if (rs.next ())
      {
       // The Subject is built around the caller's cert, not the certificate row that matched.
       subject = new Subject (
         rs.getInt (1),
         rs.getString (2),
         rs.getString (3),
         rs.getString (4).equals ("1"),
         cert
       );
       // When the stored client row points at another certificate, a new tblClient row is inserted
       // that copies this client's fields and links them to cert. That insert uses a third pooled
       // connection, and cert must carry a valid certID.
       if (cert.getCertID () != rs.getInt (5))
       {
         saveSubject (subject);
       }
      }
      rs = null;
      if (syslog.isDebugEnabled ()) syslog.debug ("findClientByIssuerAndSubject: -> " + 
        subject);
      return subject;
    }
    catch (SQLException sqle)
    {
      if (isFatal (sqle))
      {
        ds.close ();
        fatalFlag = true;
      }
      throw sqle;
    }
    finally
    {
      if (pstmt != null)
      {
        pstmt.close ();
        pstmt = null;
      }
      if (conn != null)
      {
        conn.close ();
      }
    }
  }
  
  /**
   * The methods moves all the documents inserted prior to a given date
   * from the tblDocument table to the tblArchDocument table.
   *
   * @param   date - a date to compare against
   * @exception SQLException - when this method fails
   * @exception ProcessArchiveException - when this method fails
   */
   public void moveToArch (java.util.Date date)
    throws SQLException, ProcessArchiveException
   {
      Connection        conn = null;
      PreparedStatement pstmt1  = null;
      PreparedStatement pstmt2  = null;
      PreparedStatement pstmt3  = null;
      
      syslog.debug ("moveToArch: <- date=" + date);
      try
      {
        conn = ds.getConnection ();   
   
        try
        {
          String sql1 = "SELECT docID, document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID FROM tblDocument WHERE insDate < ? ";
          pstmt1 = conn.prepareStatement (sql1);
          // The cutoff is strict, so documents inserted on the given date itself are not moved.
          // insDate is written as the current date by saveDocument.
          pstmt1.setDate (1, new java.sql.Date (date.getTime ()));
        
          // extInfo is not among the archived columns, so it is dropped when a row is deleted from
          // tblDocument.
          String sql2 = "INSERT INTO tblArchDocument (docID, document, stan, signatureDate, signatureAlgorithm, signatureValue, insDate, status, certID) VALUES (?,?,?,?,?,?,?,?,?)";
          // The insert and delete statements are prepared once and rebound for every row.
          pstmt2 = conn.prepareStatement (sql2);
          
          String sql3 = "DELETE FROM tblDocument WHERE docID = ?";
          pstmt3 = conn.prepareStatement (sql3);
          
          ResultSet rs = pstmt1.executeQuery ();
          String docID = null;
          while (rs.next ()) 
          {
            docID = rs.getString (1);
            
            pstmt2.setString (1, docID);
            pstmt2.setBytes (2, rs.getBytes (2));
            pstmt2.setString (3, rs.getString (3));
            pstmt2.setDate (4, rs.getDate (4));
            pstmt2.setString (5, rs.getString (5));
            pstmt2.setString (6, rs.getString (6));
            pstmt2.setDate (7, rs.getDate (7));
            pstmt2.setInt (8, rs.getInt (8));
            pstmt2.setInt (9, rs.getInt (9));

            // Each document is moved in its own transaction, so its insert and delete commit
            // together. Rows committed before a failure stay moved; only the current row is rolled
            // back.
            synchronized (conn)
            {           
              conn.setAutoCommit (false);
              
              pstmt2.executeUpdate ();
              
              pstmt3.setString (1, docID);
              pstmt3.executeUpdate ();
              
              conn.commit ();
              conn.setAutoCommit (true);
            }
          }
        }
        catch (SQLException sqle)
        {
          //
          // negative side-effect here, we may be working on a connection whose 
          // transaction manager has been turned off for the duration of the failing
          // transaction...
          //
          try
          { 
            // This undoes only the insert and delete of the row being moved, which are not yet
            // committed.
            conn.rollback (); 
          }
          catch (SQLException sqle2)
          { 
            // ignored 
          }
          // Auto-commit is turned back on before the connection goes back to the shared cache.
          conn.setAutoCommit (true);
          throw sqle;
        }
      }
      catch (SQLException sqle)
      {
        if (isFatal (sqle))
        {
          ds.close ();
          fatalFlag = true;
        }
        throw sqle;
      }
      finally
      {
        if (pstmt1 != null)
        {
          pstmt1.close ();
          pstmt1 = null;
        }
        if (pstmt2 != null)
        {
          pstmt2.close ();
          pstmt2 = null;
        }
        if (pstmt3 != null)
        {
          pstmt3.close ();
          pstmt3 = null;
        }
        if (conn != null)
        {
          conn.close ();
        }
      }
  }
  
  /**
   * Allows an application to find all Certificates in the Hybrid Archive based on the
   * 'subject' and 'issuer' clients specified. It will return
   * a Vector with multiple objects of type 'Certificate'. 
   *
   * Precondition:        NONE
   * Postcondition:       all returned certificates include the two parameters clients
   *
   * @param    subject - a String with the subject's completed distinguished name (DN)
   * @param    issuer - a String with the issuer's completed distinguished name (DN)
   * @returns  a Vector with Certificate objects if found, 'empty' otherwise.
   * @exception SQLException - when any RDB error happen
   */
   public Vector findCertificates (String subjectName,
                                 String issuerName) throws SQLException
   {
      Connection        conn = null; 
      PreparedStatement pstmt  = null;
      AppCertificate            cert = null;
      
     if (syslog.isDebugEnabled ()) syslog.debug ("findCertificates: <- subj=" +
       subjectName + ", issuer=" + issuerName);
     try
     {
       conn = ds.getConnection();
       // Although only one name has to be non-null, a null bound into "=" matches no row, so
       // results come back only when both are given.
       if (subjectName != null || issuerName != null)
       {
         String sql = "SELECT certID, publicKey, serialNumber, validFrom, validTo, subjectName, issuerName, algorithmName, value, version, insDate, certificateRetrievalURL, KEYALGORITHMNAME FROM tblCertificate WHERE subjectName = ? AND issuerName = ?";
         pstmt = conn.prepareStatement (sql);
         pstmt.setString (1, subjectName);
         pstmt.setString (2, issuerName);
         ResultSet rs = pstmt.executeQuery ();
         Vector      rep = new Vector ();      
         while (rs.next ())
         {
           cert = new AppCertificate (
            rs.getInt (1),
            rs.getString (2),
            rs.getString (3),
            rs.getDate   (4),
            rs.getDate   (5),
            rs.getString (6),
            rs.getString (7),
            rs.getString (8),
            rs.getString (9),
            rs.getString (10),
            rs.getDate   (11),
            rs.getString (12),
            rs.getString (13)
          );
          rep.add (cert);
         }
         rs = null;
         syslog.debug ("findCertificates: -> found " + rep.size () + " certificates");
         return rep;
       }
       else
       {
         syslog.warn ("DBAccesMgr::findCertificates:Invalid parameters.");
         // On this path no query runs and an empty Vector is returned.
         return new Vector ();
       }
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
   }
  
  /*
  * Lookup of a Subject by id; it only obtains a connection and
  * always returns 'null'.
  *
  * Precondition:        NONE
  * Postcondition:       NONE
  *
  * @param id
  * @returns   'null'
  * @exception SQLException - when any RDB error happen
  */
  public Subject findClient (String id) throws SQLException
  {
     Connection        conn = null; 
     PreparedStatement pstmt  = null;
     
    syslog.debug ("findClient: <- id=" + id);
    try
    {
      conn = ds.getConnection ();
      
      return null;
    }
    catch (SQLException sqle)
    {
      if (isFatal (sqle))
      {
        ds.close ();
        fatalFlag = true;
      }
      throw sqle;
    }
    finally
    {
      if (pstmt != null)
      {
        pstmt.close ();
        pstmt = null;
      }
      if (conn != null)
      {
        conn.close ();
      }
    }
  }
  
  /**
  * Allows an application to retrieve the content of an EDI document.
  *
  * Precondition:        NONE
  * Postcondition:       NONE
  *
  * @param    String with the docID of the document
  * @returns  a byte[] object containing the requested document
  * @exception SQLException - when any RDB error happen
  */
  public byte[] getDocument (String docID) throws SQLException
  {
     Connection        conn = null;
     
     PreparedStatement pstmt  = null;
     
     syslog.debug ("getDocument: <- id=" + docID);
     try
     {
       conn = ds.getConnection ();
       
       // This returns null after a connection is taken; finally still hands it back.
       if (docID == null) return null;
       
       String sql = "SELECT document FROM tblDocument WHERE docID=?";
       pstmt = conn.prepareStatement (sql);
       pstmt.setString (1, docID);
       ResultSet rs = pstmt.executeQuery ();
       byte[] answer = null;
       if (rs.next ())
       {
         answer = rs.getBytes (1);
       }
       rs = null;
       if (syslog.isDebugEnabled ())
       {
         if (answer != null)
           syslog.debug ("getDocument: -> document value = " + new String (answer));
         else
           syslog.debug ("getDocument: -> document value = null");
       }
       
       return answer;
     }
     catch (SQLException sqle)
     {
       if (isFatal (sqle))
       {
         ds.close ();
         fatalFlag = true;
       }
       throw sqle;
     }
     finally
     {
       if (pstmt != null)
       {
         pstmt.close ();
         pstmt = null;
       }
       if (conn != null)
       {
         conn.close ();
       }
     }
  }
  
  /**
   * @param    a reference to an 'Exception'
   * @returns  boolean - 'true' if the exception generated a fatal 
   *       error, 'false' otherwise.
   */
  public boolean isFatal (Exception exc)
  {
    boolean fatal = false;
    
    if (exc instanceof SQLException)
    {
      // Only these message fragments count as fatal, and callers close the shared cache on them.
      // Any other SQLException leaves the cache open. The exception must carry a message.
      if (exc.getMessage ().toLowerCase ().indexOf ("broken pipe") != -1 ||
          exc.getMessage ().toLowerCase ().indexOf ("connection reset by peer") != -1 ||
          exc.getMessage ().toLowerCase ().indexOf ("no more data") != -1) fatal = true;
    }
    
    return (fatal);
  }
  
  /**
  * Allows EDI application to get the document and the ext info.
  * <p>
  * <p>
  * Precondition:        NONE
  * Postcondition:       NONE
  *
  * @param    stan - String stan
  * @exception SQLException - when this method fails
  */
  public Collection getDocumentAndExtInfo (String stan) throws SQLException
  {
    Connection        conn = null; 
    PreparedStatement pstmt  = null;
    // The result is empty when stan is null or no row matches. Element 0 holds the document bytes,
    // and element 1 holds extInfo only when that is non-null, so size 1 means there is no extInfo.
    Vector v = new Vector ();
    syslog.debug ("getDocumentAndExtInfo: <- stan =" + stan);
    try
    {
      conn = ds.getConnection ();
      
      if (stan == null) 
        return v;
      
      // The stan argument is compared with docID, not with the stan column.
      String sql = "SELECT document, extInfo FROM tblDocument WHERE docID=?";
     
      pstmt = conn.prepareStatement (sql);
      pstmt.setString (1, stan);
      String extInfo;
      ResultSet rs = pstmt.executeQuery ();
      if (rs.next ())
      {
        v.add (rs.getBytes (1));
        extInfo = rs.getString (2);
        if (extInfo != null) 
          v.add (extInfo);
      }
      rs = null;
      if (syslog.isDebugEnabled ())
      {
        if (v.size () != 0)
          syslog.debug ("getDocumentAndExtInfo: -> document value = " + new String ((byte[]) v.elementAt (0)));
        else
          syslog.debug ("getDocumentAndExtInfo: -> document value = null");
      }
      return v; 
    }
    catch (SQLException sqle)
    {
      if (isFatal (sqle))
      {
        ds.close ();
        fatalFlag = true;
      }
      throw sqle;
    }
    finally
    {
      if (pstmt != null)
      {
        pstmt.close ();
        pstmt = null;
      }
      if (conn != null)
      {
        conn.close ();
      }
    }
  }
  
  /*
  * Allows EDI application to update document ID
   * <p>
   * <p>
   * Precondition:        NONE
   * Postcondition:       NONE
  */
  public void updateDocumentID (String oldDocID, String newDocID)
    throws SQLException
  {
    // oldDocID is the current docID and newDocID is the value it is replaced with.
    syslog.debug ("updateDocumentID: <- old id =" + oldDocID + 
      ", new id=" + newDocID);
    
    Connection        conn = null;
    PreparedStatement pstmt  = null;
    CallableStatement cstmt = null;
    
    try
    {
      conn = ds.getConnection ();
     
      // The new ID is parsed with '.' as the decimal sign whatever the session settings are. The
      // format allows up to ten integer digits and sixteen fractional digits, so "123.45" becomes
      // 123.45.
      String sql = "UPDATE tblDocument SET docID=to_number(?, \'9999999990D9999999999999999\', \'NLS_NUMERIC_CHARACTERS=\'\'. \'\'\') WHERE (docID=?)";
   
      pstmt = conn.prepareStatement (sql);
      pstmt.setString (1, newDocID);
      pstmt.setString (2, oldDocID);
      pstmt.executeUpdate ();

      conn.commit ();
    }
    catch (SQLException sqle)
    {
      if (isFatal (sqle))
      {
        ds.close ();
        fatalFlag = true;
      }
      throw sqle;
    }
    finally
    {
      if (pstmt != null)
      {
        pstmt.close ();
        pstmt = null;
      }
      if (conn != null)
      {
        conn.close ();
      }
    }
  }
    
}
