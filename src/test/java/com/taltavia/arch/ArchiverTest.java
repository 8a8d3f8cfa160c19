/*
 * Runs the archivers against the database at DbStandIn.start. Each test creates documents through
 * ObjectMgr, moves their insDate back with plain SQL, and then checks whether tblDocument,
 * tblArchDocument or both hold each docID. Before each test the persMgr and appMgr settings are
 * saved and appMgr is pointed at Ora8PooledArchiver; afterwards both are put back, so the persMgr
 * a test picks from MOVERS does not reach later tests. Documents aged to ten days fall before the
 * cutoff of one day ago that every move here uses, while freshly saved ones fall after it.
 */
package com.taltavia.arch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.appmod.AppCertificate;
import com.taltavia.appmod.Application;
import com.taltavia.appmod.DbStandIn;
import com.taltavia.appmod.EDIDocument;
import com.taltavia.appmod.ModuleProcess;
import com.taltavia.appmod.ObjectMgr;
import com.taltavia.tools.Cfg;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The archivers of arch.ArchiverFactory, and the older appmod.Archiver, on the database stand-in. */
public class ArchiverTest {
  /**
   * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86400000.
   */
  private static final long DAY = 86400000L;
  /**
   * The two persMgr classes tried in turn; the loop tests run their whole scenario once for each.
   */
  private static final String[] MOVERS = {Ora8DBAccessArchiver.class.getName(), Ora7DBAccessArchiver.class.getName()};
  /**
   * Static, so the numbers keep rising across the separate instances JUnit makes for each test.
   */
  private static int saved;
  private String persMgr;
  private String appMgr;
  private Connection db;

  @Before
  public void standIn() throws Exception {
    Properties login = new Properties();
    login.setProperty("user", DbStandIn.USER);
    login.setProperty("password", DbStandIn.PASSWORD);
    // This connection is used for the direct SQL that ages and inspects documents, alongside the
    // module's own access.
    db = new OracleDriver().connect(DbStandIn.start(), login);
    // A default is given so that restore always has a value to put back.
    persMgr = Cfg.getProperty("persMgr", "com.taltavia.appmod.OraPooledDBAccessMgr");
    appMgr = Cfg.getProperty("appMgr", "com.taltavia.appmod.ApplicationMgr");
    // The Application built from appMgr in ibsoMovesOldApprovedDocuments is therefore an
    // Ora8PooledArchiver.
    Cfg.setProperty("appMgr", Ora8PooledArchiver.class.getName());
  }

  @After
  public void restore() throws Exception {
    Cfg.setProperty("persMgr", persMgr);
    Cfg.setProperty("appMgr", appMgr);
    db.close();
  }

  /** The same settings serve the module (ObjectMgr, the Application of Router) and the archiver. */
  @Test
  public void ibsoMovesOldApprovedDocuments() throws Exception {
    for (String mover : MOVERS) {
      Cfg.setProperty("persMgr", mover);
      String[] docs = {save(), save(), save()};
      Application app = (Application) Class.forName(Cfg.getProperty("appMgr")).newInstance();
      // Processing the request for docs[0] must echo back its stan and body as a Response.
      assertEquals("<Response stan=\"arch-" + docs[0] + "\"><sum>1</sum></Response>",
          app.processXmlData("<Request stan=\"arch-" + docs[0] + "\"><sum>1</sum></Request>", null)[0]);
      app.saveRawData(docs[0], "<Document/>");
      app.saveRawData(docs[2], "<Document/>");
      // docs[0] is old and has raw data, docs[1] is old without raw data, and docs[2] has raw data
      // but is new; only the first may be archived.
      age(docs[0]);
      age(docs[1]);
      ArchiverFactory.getInstance(IBSOArchiver.class.getName()).moveToArch(new Date(System.currentTimeMillis() - DAY));
      assertEquals(mover, "archived", where(docs[0]));
      assertEquals(mover, "kept", where(docs[1]));
      assertEquals(mover, "kept", where(docs[2]));
    }
  }

  @Test
  public void rbsMovesOldDocumentsInOneBatch() throws Exception {
    for (String mover : MOVERS) {
      Cfg.setProperty("persMgr", mover);
      String[] docs = {save(), save(), save()};
      // docs[0] and docs[1] are aged with no processing or raw data saved, docs[2] stays new; both
      // old ones must move.
      age(docs[0]);
      age(docs[1]);
      // The stored bytes are read before the move so the archived copy can be compared with them.
      byte[] document = document("tblDocument", docs[0]);
      ArchiverFactory.getInstance(RBSArchiver.class.getName()).moveToArch(new Date(System.currentTimeMillis() - DAY));
      assertEquals(mover, "archived", where(docs[0]));
      assertEquals(mover, "archived", where(docs[1]));
      assertEquals(mover, "kept", where(docs[2]));
      assertArrayEquals(document, document("tblArchDocument", docs[0]));
    }
  }

  /** A document already in the archive stays where it is, and the error tells why. */
  @Test
  public void archivingErrorKeepsItsMessage() throws Exception {
    Cfg.setProperty("persMgr", MOVERS[1]);
    String doc = save();
    age(doc);
    // A row for this docID already in tblArchDocument makes the copy into the archive fail.
    update("INSERT INTO tblArchDocument (docID) VALUES (?)", doc);
    try {
      ArchiverFactory.getInstance(RBSArchiver.class.getName()).moveToArch(new Date(System.currentTimeMillis() - DAY));
      fail("archived twice");
    } catch (ProcessArchiveException e) {
      // The message must keep the mover's class::method prefix and the error code the database
      // gave.
      assertTrue(e.getMessage(), e.getMessage().startsWith("Ora7DBAccessArchiver::moveToArch::")
          && e.getMessage().contains("ORA-00001"));
    } finally {
      // The pre-inserted row is removed whether or not the exception came, so where(doc) can then
      // report kept.
      update("DELETE FROM tblArchDocument WHERE docID = ?", doc);
    }
    assertEquals("kept", where(doc));
  }

  /** A document saved old while Ora8's batch runs, after it has read the ids, is not deleted unarchived. */
  @Test
  public void ora8BatchKeepsDocumentSavedDuringMove() throws Exception {
    Cfg.setProperty("persMgr", MOVERS[0]);
    String doc = save();
    age(doc);
    String[] late = new String[1];
    // After the expired ids have been read, this subclass saves and ages one more document, as if
    // another writer added it while the move runs.
    new Ora8DBAccessArchiver() {
      public Collection getExpiredDocuments(Date date) throws ProcessArchiveException {
        Collection ids = super.getExpiredDocuments(date);
        try {
          late[0] = save();
          age(late[0]);
        } catch (Exception e) {
          throw new ProcessArchiveException(e.toString());
        }
        return ids;
      }
    }.moveToArch(new Date(System.currentTimeMillis() - DAY));
    assertEquals("archived", where(doc));
    // The late document is old enough but was not among the ids read, so it must remain in
    // tblDocument only.
    assertEquals("kept", where(late[0]));
  }

  /** Ora7 finds expired documents 99 at a time; with rows coming in insDate order (an index), none is skipped. */
  @Test
  public void ora7FindsEveryExpiredDocumentInBatches() throws Exception {
    Cfg.setProperty("persMgr", MOVERS[1]);
    List<String> docs = new ArrayList<String>();
    db.createStatement().execute("CREATE INDEX tblDocument_insDate ON tblDocument (insDate)");
    try (PreparedStatement ps = db.prepareStatement("UPDATE tblDocument SET insDate = ? WHERE docID = ?")) {
      for (int i = 1; i <= 101; i++) {
        docs.add(save());
        // Document i gets insDate 10 + i days back, so the 101 documents range from 11 to 111 days
        // old, all before the cutoff.
        ps.setDate(1, new java.sql.Date(System.currentTimeMillis() - (10 + i) * DAY));
        ps.setString(2, docs.get(i - 1));
        ps.executeUpdate();
      }
      List<String> missed = new ArrayList<String>(docs);
      Ora7DBAccessArchiver mover = new Ora7DBAccessArchiver();
      // Calls repeat until one returns an empty collection; if these were the only expired rows,
      // 99 per call gives batches of 99 and 2.
      for (Collection found; !(found = mover.getExpiredDocuments(new Date(System.currentTimeMillis() - DAY))).isEmpty(); )
        missed.removeAll(found);
      assertEquals(new ArrayList<String>(), missed);
    } finally {
      // Index and documents go even when the assertion fails, so other tests see the table as
      // before.
      db.createStatement().execute("DROP INDEX tblDocument_insDate");
      for (String doc : docs)
        update("DELETE FROM tblDocument WHERE docID = ?", doc);
    }
  }

  @Test
  public void olderArchiverToolCreatesFileTable() throws Exception {
    Properties settings = new Properties();
    // Only the three database settings are passed, so the tool connects to the same database as
    // this test.
    for (String k : new String[] {"dbURL", "dbUser", "dbPassword"})
      settings.setProperty(k, Cfg.getProperty(k));
    // The Archiver tool runs as a child JVM with the argument 0 and no console input.
    ModuleProcess tool = new ModuleProcess(settings, null, "com.taltavia.appmod.Archiver", "0");
    try {
      assertEquals(tool.log(), 0, tool.process.waitFor());
      // The query fails unless tblFile exists with columns ID, URI1 and URI2; the result set is
      // closed unread.
      db.createStatement().executeQuery("SELECT ID, URI1, URI2 FROM tblFile").close();
    } finally {
      tool.stop();
      db.createStatement().execute("DROP TABLE tblFile IF EXISTS");
    }
  }

  /** Saves a document through ObjectMgr (the persMgr class) and gives its docID. */
  private String save() throws Exception {
    // The pre-increment makes the first number 1 and every call distinct within the run.
    String n = "" + ++saved;
    AppCertificate cert = new AppCertificate(0, "PUBKEY", n, new Date(), new Date(), "CN=arch", "CN=CA arch",
        "SHA1withRSA", "CERT", "1", null, null, "RSA");
    EDIDocument doc = new EDIDocument(null, ("<Request>" + n + "</Request>").getBytes("UTF8"), n, new Date(),
        "SHA1withRSA", "archive test " + n + " " + System.nanoTime(), null, 0, cert, null);
    new ObjectMgr().saveDocument(doc);
    // The docID is read from the document after saveDocument has stored it through the persMgr
    // class.
    return doc.getDocID();
  }

  /** Makes a document ten days old. */
  private void age(String docID) throws Exception {
    try (PreparedStatement ps = db.prepareStatement("UPDATE tblDocument SET insDate = ? WHERE docID = ?")) {
      ps.setDate(1, new java.sql.Date(System.currentTimeMillis() - 10 * DAY));
      ps.setString(2, docID);
      // Exactly one row must change, so a wrong docID fails here rather than at a later check.
      assertEquals(1, ps.executeUpdate());
    }
  }

  private void update(String sql, String docID) throws Exception {
    try (PreparedStatement ps = db.prepareStatement(sql)) {
      ps.setString(1, docID);
      ps.executeUpdate();
    }
  }

  /** "kept" (in tblDocument only), "archived" (in tblArchDocument only), else where it is. */
  private String where(String docID) throws Exception {
    // Gathers the names of the tables that hold the docID: both gives "in
    // tblDocumenttblArchDocument", neither gives "in ".
    String in = "";
    for (String table : new String[] {"tblDocument", "tblArchDocument"})
      try (PreparedStatement ps = db.prepareStatement("SELECT docID FROM " + table + " WHERE docID = ?")) {
        ps.setString(1, docID);
        in += ps.executeQuery().next() ? table : "";
      }
    return in.equals("tblDocument") ? "kept" : in.equals("tblArchDocument") ? "archived" : "in " + in;
  }

  /**
   * Reads the document column of the docID's row in the given table, so stored and archived bytes
   * can be compared.
   */
  private byte[] document(String table, String docID) throws Exception {
    try (PreparedStatement ps = db.prepareStatement("SELECT document FROM " + table + " WHERE docID = ?")) {
      ps.setString(1, docID);
      ResultSet rs = ps.executeQuery();
      rs.next();
      return rs.getBytes(1);
    }
  }
}
