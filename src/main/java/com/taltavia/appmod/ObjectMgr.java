/*
 * Sits between callers and a DBAccess persistence layer for documents, subjects (clients) and
 * certificates, and turns SQLExceptions into DAOException or more specific checked exceptions. The
 * constructor picks the DBAccess implementation by class name from Cfg and is the only place db is
 * set. createCertificates verifies an XML signature, checks each X509 certificate against a trust
 * manager cached in system properties, rejects CRL entries, and resolves each certificate through
 * CertificateCache, then the database, then insertion or remote retrieval. The static
 * getCertificateProperties keeps its own lazily created DBAccess as an optional certificate cache
 * in front of a Retriever lookup.
 */
package com.taltavia.appmod;

import com.taltavia.dom.util.DOMUtil;
import com.taltavia.gss.SKSCRL;
import com.taltavia.gss.SKSCertificate;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.Base64;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyMS;

import java.io.ByteArrayInputStream;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

public class ObjectMgr {

  /**
   * Logger shared by the static and instance methods.
   */
  private static org.apache.log4j.Category syslog = org.apache.log4j.Category.getInstance(ObjectMgr.class.getName());
  /**
   * Backend used only by the static getCertificateProperties; it is created on its first call and
   * reused by later calls.
   */
  private static DBAccess sksdb = null;
  /**
   * Per-instance persistence backend that every instance method delegates to.
   */
  private DBAccess db;
  private Retriever retriever;

  /**
   * Save document
   * @param ediDoc suggested document
   * @throws DAOException data access error
   */
  public void saveDocument(EDIDocument ediDoc) throws DAOException, DuplicateDocumentException  {
    // The guard skips building the message string when debug logging is off.
    if(syslog.isDebugEnabled())
      syslog.debug("saveDocument: <- " + ediDoc);
    try {
      db.saveDocument(ediDoc);
    } catch(SQLException e) {
      // A duplicate is recognised only by text in the driver message: both "unique constraint" and
      // "violated" must appear. If allowDuplicateDocument is set to anything other than exactly
      // "false", the duplicate is only logged and the method returns normally as if the save had
      // succeeded.
      if( e.getMessage().indexOf("unique constraint") != -1 &&
          e.getMessage().indexOf("violated") != -1) {
        syslog.warn("saveDocument:Duplicate document:" + ediDoc.getDocID());
        if( Cfg.getProperty("allowDuplicateDocument", "false").equals("false") )
          throw new DuplicateDocumentException();
      }
      else {
        // Any other SQL failure is logged and rethrown as DAOException carrying the SQLException's
        // text.
        syslog.error("saveDocument:" + e);
        throw new DAOException(e.toString());
      }
    }
  }

  /**
   * Update document status
   * @param doc document whose status is updated
   * @throws DAOException data access error
   */
  public void updateDocumentStatus(EDIDocument doc) throws DAOException  {
    try {
      db.updateDocumentStatus(doc);
    } catch(SQLException e) {
      syslog.error("updateDocumentStatus:" + e);
      throw new DAOException(e.toString());
    }
  }

  public ObjectMgr() throws DAOException {
    try{
      // persMgr names the DBAccess class, with a default when unset; newInstance requires it to
      // have an accessible no-argument constructor.
      String className = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
      db = (DBAccess)Class.forName(className).newInstance();
    }
    catch(Exception ex) {
      syslog.error("::ObjectMgr:Can't instantiate:" + ex, ex);
      // Any failure, including a missing class or a class that is not a DBAccess
      // (ClassCastException), becomes a DAOException carrying only the message.
      throw new DAOException(ex.getMessage());
    }
  }
  /**
   * Find client by certificate. Client have to be created with reliable application data
   * @param certificate suggested certificate
   * @return client object with reliable application data
   * @throws ObjectNotFoundException client not found exception
   * @throws DAOException data access object error
   */
  public Subject findClientByCertificate(AppCertificate certificate) throws ObjectNotFoundException, DAOException {
    // This throws ObjectNotFoundException when no subject matches, so client is non-null below.
    Subject client = findSubjectByCertificate(certificate);
    // A subject that exists but has a null, empty or whitespace-only application user ID counts as
    // not found, so it must first be given an ID, as createClient does.
    if(client.getApplicationUserID() == null || client.getApplicationUserID().trim().equals("")) {
      syslog.warn("findClientByCertificate:No application ID - prohibited.");
      throw new ObjectNotFoundException("No client with such certificate.");
    }
    return client;
  }

  /**
   * Create client from request and attach reliable id
   * @param sigValue request signature
   * @param applicationUserID reliable application data
   * @return reliable persistent object Subject
   * @throws DAOException data access error
   */
  public Subject createClient(String sigValue, String applicationUserID) throws DAOException, ObjectNotFoundException {
    Subject client = null;
    try {
      // The stored request document is found by its signature value, and its certificate then
      // leads to the client.
      EDIDocument doc = db.findDocument(sigValue);
      if(doc == null)
        throw new ObjectNotFoundException("No such document with request.");
      client = db.findClient(doc.getCertificate());
      if(client == null)
        throw new ObjectNotFoundException("No such client found.");
      // The ID is set on the object before updateSubject; if the update throws, the caller gets
      // DAOException and not the modified object.
      client.setApplicationUserID(applicationUserID);
      db.updateSubject(client);
    } catch(SQLException e) {
      syslog.error("createClient:" + e);
      throw new DAOException(e.getMessage());
    }
    return client;
  }
  /**
   * Fund subject in database by subject and issuer
   * @param certificate AppCertificate object to be used as key
   * @return Subject found
   * @throws DAOException PErsistency problem
   * @throws ObjectNotFoundException no subject found
   */
  public Subject findSubjectByCertificate(AppCertificate certificate) throws DAOException, ObjectNotFoundException {
    Subject client = null;
    try{
      // Matching uses the certificate's issuer and subject, unlike createSubject and createClient,
      // which call findClient.
      client = db.findClientByIssuerAndSubject(certificate);
    } catch(SQLException e) {
      syslog.error("findSubjectByCertificate:" + e);
      throw new DAOException(e.getMessage());
    }
    if(client == null) {
      throw new ObjectNotFoundException("No subject with such certificate.");
    }
    return client;
  }
  /**
   * Creates Subject attached to AppCertificate
   * @param certificate Certificate to be attached to Subject
   * @return persistent Subject object
   * @throws DAOException persistency failure
   * @throws DuplicateClientException Subject with such certificate already exists
   */
  public Subject createSubject(AppCertificate certificate) throws DAOException, DuplicateClientException {
    Subject client = null;
    try{
      // An existing client for this certificate makes creation fail with DuplicateClientException.
      client = db.findClient(certificate);
      if(client != null) {
        syslog.error("createSubject:Duplicate client:" + client);
        throw new DuplicateClientException();
      }
      // -1 stands as the user ID until the database assigns a record ID.
      client = new Subject(-1, null, null, false, certificate);
      int recID = db.createSubject(client);
      // createSubject returning -1 means no record was created, which is reported as DAOException.
      if(recID != -1) client.setUserID(recID);
      else{
        syslog.error("createSubject:Can't create client.");
        throw new DAOException("Can't create client.");
      }
    } catch(SQLException e) {
      syslog.error("createSubject:" + e);
      throw new DAOException(e.getMessage());
    }
    return client;
  }


	/**
	 * @param vdom verified DOM document
	 * @param _signature Signature element
	 * @return AppCertificate[]
	 * @throws DAOException data access exception
	 * @throws AppmodDataFormatException signature or certificate data inconsistency
	 * @throws SignatureVerifyException signature verification problem
	 */
	public AppCertificate[] createCertificates(
               VerifyMS vdom,
               org.w3c.dom.Element _signature
                                                   )
      throws
           DAOException,
           AppmodDataFormatException,
           SignatureVerifyException {
     if(syslog.isDebugEnabled())
       syslog.debug("createCertificates <- " + DOMUtil.toString(_signature));
     // The signature is verified before any certificate is checked or stored, so an invalid
     // signature stops the method with SignatureVerifyException.
     vdom.verify(_signature);
     org.w3c.dom.Element signature =
         (org.w3c.dom.Element)XmlUtils.getFirstChildElement(_signature);
     syslog.debug("createCertificates:signature verified");
     java.security.cert.Certificate[] crts = vdom.getCertificates();
     // Only X509 certificates go through the trust check; other Certificate types, such as
     // SKSCertificate, skip straight to the lookups below.
     for(int i=0; i<crts.length; i++) {
       java.security.cert.Certificate crt = crts[i];
       if(crt instanceof X509Certificate) {
         try{
           X509Certificate[] certs = {(X509Certificate)crt};
           //verify certificate
           com.sun.net.ssl.X509TrustManager tm =
               (com.sun.net.ssl.X509TrustManager)System.getProperties().get("com.taltavia.appmod.TrustManager");
           if(tm == null) {
             com.sun.net.ssl.TrustManagerFactory tmf =
               com.sun.net.ssl.TrustManagerFactory.getInstance("SunX509");
             java.security.KeyStore tks = java.security.KeyStore.getInstance("JKS");
             // The trust store is the file jks.store in the jksCAD directory, opened with
             // jksPassword, which defaults to an empty password.
             String trustPath = Cfg.getProperty("jksCAD") + java.io.File.separator + "jks.store";
             char[] jksPasswd = Cfg.getProperty("jksPassword", "").toCharArray();
             tks.load(new java.io.FileInputStream(trustPath), jksPasswd);
             tmf.init(tks);
             tm = (com.sun.net.ssl.X509TrustManager)tmf.getTrustManagers()[0];

             System.getProperties().put("com.taltavia.appmod.TrustManager", tm);
           }
           syslog.debug("createCertificate:Try validate certificates");
           X509Certificate[] css ={ certs[0] };
           // Each certificate is checked on its own, as a one-element chain.
           if(!tm.isClientTrusted(certs)) {
             throw new SignatureVerifyException("Untrusted certificate.");
           }
         }catch(Exception e) {
           // Every exception, including the "Untrusted certificate." one, is wrapped here, so
           // callers see for example "Can't verify certificate:Untrusted certificate.".
           throw new SignatureVerifyException("Can't verify certificate:" + e.getMessage());
         }
       }
     }

     // Every certificate is wrapped, X509 or not, keeping the input order.
     AppCertificate[] certs = new AppCertificate[crts.length];
     for(int i=0; i<crts.length; i++)
       certs[i] = new AppCertificate(crts[i]);

     Vector certificates = new Vector();
     CertificateCache cc = CertificateCache.getInstance();
     for(int icert=0; icert<crts.length; icert++) {
       AppCertificate cert = certs[icert];
       try{
         // The CRL check runs before the cache lookup, so a certificate already cached is still
         // rejected once it is listed as revoked.
         if(db.isCRLEntry(cert.getSubjectName(), cert.getIssuerName(), cert.getSerialNumber(), cert.getVersion()))
           throw new SignatureVerifyException("Certificate in CRL.");

         //getting from cache
         if(cert.getSubjectName() != null && cert.getIssuerName() != null) {
           // The key is the plain concatenation of the four fields; subject "CN=A", issuer "CN=B",
           // serial "12" and version "3" give "CN=ACN=B123".
           String key = cert.getSubjectName() + cert.getIssuerName() + cert.getSerialNumber() + cert.getVersion();
           AppCertificate storedCert = cc.get(key);
           if(storedCert != null) {
             certificates.add(storedCert);
             continue;
           }
           //Trying to find in database
           storedCert = db.findCertificate(cert.getSubjectName(),
                                           cert.getIssuerName(),
                                           cert.getSerialNumber(),
                                           cert.getVersion());
           // A database hit is also put into the cache so the next lookup skips the database.
           if(storedCert != null) {
             certificates.add(storedCert);
             cc.put(storedCert);
             continue;
           }
         }
         // With public key, subject, issuer and serial all present, the certificate is inserted as
         // new and its record ID is taken from the insert.
         if(cert.getPublicKey() != null && cert.getSubjectName() != null && cert.getIssuerName() != null && cert.getSerialNumber() != null) {//create new certificate
           int recID = db.createCertificate(cert);
           if(recID != -1) cert.setCertID(recID);
           else{
             syslog.error("createCertificate:Can't find just created certificate.");
             throw new DAOException("Can't find created certificate.");
           }
           certificates.add(cert);
           cc.put(cert);
         }
         else if(cert.getIssuerName() != null && cert.getSerialNumber() != null && !cert.getSerialNumber().equals("0")) {
           //filling from external DB
           Hashtable prop = new Retriever(cert.getCertificateRetrievalURL()).
                            retrieve(
                            cert.getIssuerName(),
                            cert.getSerialNumber()
           );
           // This branch is reached when the public key or subject is missing but issuer and a
           // serial other than "0" exist; the retrieved usercertificate bytes and owner fill in
           // the value and subject before the insert.
           if(prop.size() == 0)
             throw new AppmodDataFormatException("No valid X509 certificate found.");
           cert.setValue(Base64.encode((byte[])prop.get("usercertificate")));
           cert.setSubjectName((String)prop.get("owner"));
           int recID = db.createCertificate(cert);
           if(recID != -1) cert.setCertID(recID);
           else {
             throw new DAOException("Can't find created certificate.");
           }
           certificates.add(cert);
           cc.put(cert);

         }else if(crts[icert] instanceof SKSCertificate){
           Hashtable prop = new Retriever(cert.getCertificateRetrievalURL()).
                            retrieve(
                            cert.getSubjectName(),
                            cert.getIssuerName(),
                            cert.getVersion()
           );
           if(prop.size() == 0)
             throw new AppmodDataFormatException("No valid SKS certificate found.");
           cert.setValue(Base64.encode((byte[])prop.get("usercertificate")));
           cert.setSerialNumber((String)prop.get("serialnumber"));
           int recID = db.createCertificate(cert);
           if(recID != -1) cert.setCertID(recID);
           else {
             throw new DAOException("Can't find created certificate.");
           }
           certificates.add(cert);
           cc.put(cert);
         }
         else throw new AppmodDataFormatException("No valid certificate info found.");
       } catch(SQLException e) {
         syslog.error("createCertificate:" + e);
         throw new DAOException(e.getMessage());
       }
     }
     // Each loop pass either adds one certificate or throws, so the result has one entry per input
     // certificate, in input order.
     AppCertificate[] answer = new AppCertificate[certificates.size()];
     for(int i=0; i<certificates.size(); i++)
       answer[i] = (AppCertificate)certificates.elementAt(i);
     return answer;
  }

  /**
   * Retrieve certificate properties using url, subjectName, issuerName, version
   * @param url URL of the certificate source
   * @param subjectName Subject distinguished name
   * @param issuerName Issuer distinguished name
   * @param version Certificate's version
   * @return Hashtable containing usercertificate (byte[] certificate) and other retrieved properties
   * @throws ObjectNotFoundException no valid certificate found or certificate revoked
   */
  public static Hashtable getCertificateProperties(String url,
                                             String subjectName,
                                             String issuerName,
                                             String version) throws ObjectNotFoundException
  {
    Hashtable tbl = new Hashtable();
    syslog.debug("getCertificateProperties: <- url=" + url + ", subject=" + subjectName + ", issuer=" + issuerName + ", version=" + version + ":");
    String subject = null;
    String issuer = null;
    // The issuer comes from the caDN.1 setting; the issuerName argument is only logged.
    issuer = Cfg.getProperty("caDN.1");
    // When caDN.1 occurs in subjectName, the subject is the text after it and one separator
    // character; with caDN.1 "O=X" and subjectName "O=X,CN=Y", index is 0 and the subject starts
    // at 4, giving "CN=Y".
    int index = issuer == null ? -1 : subjectName.indexOf(issuer);
    if(index >= 0) subject = subjectName.substring(index + issuer.length() + 1);
    else subject = subjectName;
    if(subject == null || issuer == null || version == null) {
      syslog.warn("getCertificateProperties:null value(s).");
      throw new ObjectNotFoundException("No valid certificate found.");
    }
    try{
      // Caching is on only when caCRLSleep is set and is not "0".
      boolean cache = 
	(Cfg.getProperty("caCRLSleep") != null && !Cfg.getProperty("caCRLSleep").equals("0"));
      // The shared backend is built from the same persMgr setting the constructor uses.
      if(sksdb == null) {
      	String className = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
        sksdb = (DBAccess)Class.forName(className).newInstance();
      }
      if(cache) {
        // The cached entry is looked up without a serial number, by subject, issuer and version
        // only.
        AppCertificate storedCert =
            sksdb.findCertificate(
            subject,
            issuer,
            null,
            version
        );
        if(storedCert != null) { //check cache
	        //check crl
	  	  SKSCRL crl = null; 
	      try{
	      	java.security.cert.CertificateFactory cf = 
	          java.security.cert.CertificateFactory.getInstance("SKS");
	        // The CRL comes from the "SKS" CertificateFactory; any failure to obtain it becomes
	        // ObjectNotFoundException rather than falling back to retrieval.
	        crl = (SKSCRL) cf.generateCRL(new ByteArrayInputStream(new byte[1]));
	    	}catch(Exception e) {
	        syslog.error("getCertificate:Check CRL:" + e);
          throw new ObjectNotFoundException("Can't check certificate revocation.");
	      }
	  	  // A revoked cached certificate is rejected outright; the remote source is not consulted.
	  	  if(crl.isRevoked(storedCert)) {
		  syslog.warn("getCertificateProperties: Revoked certificate (found in CRL)!");
		  throw new ObjectNotFoundException("Certificate in CRL.");
		}
	    // A cache hit returns only usercertificate, while a retrieved table may also hold other
	    // keys such as serialnumber.
	    tbl.put("usercertificate", Base64.decode(storedCert.getValue()));      
	    return tbl;
        }
      }

      // The table built at the start is replaced by the Retriever result.
      tbl = new Retriever(url).retrieve(
          subject,
          issuer,
          version
      );
      // An empty retrieval result means no certificate and raises ObjectNotFoundException.
      if(tbl.size() == 0 && tbl.size() == 0) {
        throw new ObjectNotFoundException("No valid certificate found.");
      }
      if(cache) {
        byte[] publicKey = new byte[1];
        java.util.Date validFrom = new java.util.Date();
        java.util.Date validTo = new java.util.Date();
        // With caching on, the retrieved serialnumber and usercertificate are stored under the
        // derived subject and issuer so a later call can hit the cache; the returned record ID is
        // not used.
        sksdb.createCertificate(
            new AppCertificate(
                0, 
                Base64.encode(publicKey),
                (String)tbl.get("serialnumber"),
                validFrom,
                validTo,
                subject,
                issuer,
                null,
                Base64.encode((byte[])tbl.get("usercertificate")),
                version,
                null,
                url
            )
          );
      }
    } catch(SQLException e) {
      // These SQL and reflection failures are logged and not rethrown, so the method returns tbl
      // as it stands: still the empty table if the failure came before retrieval, or the retrieved
      // table if only the store failed.
      syslog.error("getCertificateProperties:" + e);
    } catch(LinkageError ex) {
      syslog.error("getCertificateProperties:" + ex);
    } catch(ClassNotFoundException ex) {
      syslog.error("getCertificateProperties:" + ex);
    } catch(IllegalAccessException ex) {
      syslog.error("getCertificateProperties:" + ex);
    } catch(InstantiationException ex) {
      syslog.error("getCertificateProperties:" + ex);
    } catch(SecurityException ex) {
      syslog.error("getCertificateProperties:" + ex);
    }
    return tbl;
  }

  public void cancelCertificate(String filename) throws java.security.cert.CertificateException {
    try {
      // The file may hold several certificates one after another; all share one buffered stream.
      java.io.FileInputStream fis = new java.io.FileInputStream(filename);
      java.io.BufferedInputStream bis = new java.io.BufferedInputStream(fis);
      java.security.cert.CertificateFactory cf = java.security.cert.CertificateFactory.getInstance("X.509");
      // Each generateCertificate call consumes one certificate, and the loop ends when the stream
      // reports no bytes left.
      while (bis.available() > 0) {
	      java.security.cert.X509Certificate cert = (java.security.cert.X509Certificate)cf.generateCertificate(bis);
      	if(syslog.isDebugEnabled())
	        syslog.debug("cancelCertificate: cert=" + cert);
      	// The CRL entry is keyed by the string forms of the subject DN, issuer DN and serial
      	// number, with the version passed as null.
      	db.putCRLEntry(""+cert.getSubjectDN(), ""+cert.getIssuerDN(), ""+cert.getSerialNumber(), null);
      }
    } catch(java.io.IOException ex) {
      syslog.error("cancelCertificate: Can't generate certificate:" + ex);
      ex.printStackTrace();
      // I/O failures are logged and rethrown as CertificateException, the one exception type this
      // method declares.
      throw new java.security.cert.CertificateException("ObjectMgr::cancelCertificate: Can't generate certificate:" + ex);
    } catch(SQLException ex) {
      syslog.error("cancelCertificate: Can't put certificate in CRL:" + ex, ex);
      throw new java.security.cert.CertificateException("ObjectMgr::cancelCertificate: Can't put certificate in CRL:" + ex);
    }

  }

}
