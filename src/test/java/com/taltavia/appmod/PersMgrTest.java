/*
 * Checks the database access managers against the shared database that start() in the first method
 * brings up. Each of the three managers is run through keeps(), which stores and reads back a
 * certificate, its client, a document and a CRL entry, then expects a duplicate document to be
 * refused through ObjectMgr. Two further tests cover the NLS line DBAccessMgr.main prints and
 * storing a subject that ends with the caDN.1 name.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.tools.Cfg;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/** The persMgr classes against the Oracle database stand-in. */
public class PersMgrTest {
  @BeforeClass
  public static void standIn() throws Exception {
    // start() also writes the db and app settings into Cfg for the managers created below.
    DbStandIn.start();
  }

  @Test
  public void dbAccessMgr() throws Exception {
    // false skips the updateDocumentID check for DBAccessMgr.
    keeps(new DBAccessMgr(), false);
  }

  @Test
  public void oraPooledDBAccessMgr() throws Exception {
    keeps(new OraPooledDBAccessMgr(), true);
  }

  @Test
  public void ora8PooledDBAccessMgr() throws Exception {
    keeps(new Ora8PooledDBAccessMgr(), true);
  }

  @Test
  public void dbAccessMgrMainPrintsNls() throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is captured in memory and System.out is restored in finally, even if main throws.
    System.setOut(new PrintStream(printed, true));
    try {
      DBAccessMgr.main(new String[0]);
    } finally {
      System.setOut(out);
    }
    // The expected pattern is the default locale's short date format, so the test does not depend
    // on one locale.
    String nls = ((SimpleDateFormat) DateFormat.getDateInstance(DateFormat.SHORT)).toPattern();
    assertEquals("NLS=" + nls + System.lineSeparator(), printed.toString());
  }

  /** A subject that ends with the CA's name (caDN.1), as X.509 subjects do, is stored whole. */
  @Test
  public void subjectEndingWithTheCANameIsStored() throws Exception {
    String ca = Cfg.getProperty("caDN.1");
    // caDN.1 is swapped for the test and restored only if it had a value before.
    Cfg.setProperty("caDN.1", "O=Stores");
    try {
      AppCertificate cert = new AppCertificate(0, "PUBKEY", "18", new Date(), new Date(), "CN=User, O=Stores",
          "CN=CA, O=Stores", "SHA1withRSA", "CERT", "1", null, null, "RSA");
      DBAccess db = new OraPooledDBAccessMgr();
      db.createCertificate(cert);
      // The lookup is by issuer and serial 18, and the returned subject must keep its trailing
      // O=Stores.
      assertEquals("CN=User, O=Stores", db.findCertificate(null, "CN=CA, O=Stores", "18", null).getSubjectName());
      db.close();
    } finally {
      if (ca != null)
        Cfg.setProperty("caDN.1", ca);
    }
  }

  /** A certificate, its client, a document (status, docID), a CRL entry; no duplicate document. */
  private void keeps(DBAccess db, boolean renumbers) throws Exception {
    // The class name makes each manager's certificate subject, issuer and document distinct in the
    // shared database.
    String name = db.getClass().getSimpleName();
    AppCertificate cert = new AppCertificate(0, "PUBKEY", "17", new Date(), new Date(), "CN=" + name,
        "CN=CA " + name, "SHA1withRSA", "CERT", "1", null, null, "RSA");
    // The ID that createCertificate returns is set on cert before cert is used for the client and
    // lookups.
    cert.setCertID(db.createCertificate(cert));
    assertEquals(cert.getCertID(), db.findCertificate(null, cert.getIssuerName(), "17", null).getCertID());
    int userID = db.createSubject(new Subject(0, null, null, false, cert));
    assertEquals(userID, db.findClient(cert).getUserID());

    EDIDocument doc = new EDIDocument(null, ("<Request>" + name + "</Request>").getBytes("UTF8"), "1",
        new Date(), "SHA1withRSA", "signature of " + name, null, 0, cert, "<ext-info/>");
    db.saveDocument(doc);
    EDIDocument found = db.findDocument(doc.getSignatureValue());
    assertEquals(doc.getDocID(), found.getDocID());
    assertArrayEquals(doc.getDocument(), found.getDocument());
    found.setStatus(3);
    db.updateDocumentStatus(found);
    assertEquals(3, db.findDocument(doc.getSignatureValue()).getStatus());
    if (renumbers) {
      // Prefixes 900 to the docID, e.g. 41 becomes 90041, and checks that the lookup by signature
      // sees the new ID.
      db.updateDocumentID(doc.getDocID(), "900" + doc.getDocID());
      assertEquals("900" + doc.getDocID(), db.findDocument(doc.getSignatureValue()).getDocID());
    }

    db.putCRLEntry(cert.getSubjectName(), cert.getIssuerName(), null, "1");
    assertTrue(db.isCRLEntry(cert.getSubjectName(), cert.getIssuerName(), null, "1"));
    assertFalse(db.isCRLEntry(cert.getSubjectName(), cert.getIssuerName(), null, "2"));

    String persMgr = Cfg.getProperty("persMgr", OraPooledDBAccessMgr.class.getName());
    // persMgr is set to this manager for the ObjectMgr call and restored in finally.
    Cfg.setProperty("persMgr", db.getClass().getName());
    try {
      // This document differs in content and fields but shares the earlier document's signature
      // value and certificate, and must be refused as a duplicate.
      new ObjectMgr().saveDocument(new EDIDocument(null, new byte[1], "2", null, "SHA1withRSA",
          "signature of " + name, null, 0, cert, null));
      // Reached only if saveDocument did not throw DuplicateDocumentException.
      fail("duplicate document saved");
    } catch (DuplicateDocumentException e) {
    } finally {
      Cfg.setProperty("persMgr", persMgr);
    }
    db.close();
  }
}
