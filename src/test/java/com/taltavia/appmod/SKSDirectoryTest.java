/*
 * Tests the module's SKS key handling against an in-memory LDAP directory that holds the CA entry,
 * with its signed CRL, and the module's certificate entry under it. startDirectory creates the CA
 * key container and makes the module's container trust it. It then writes both entries as LDIF,
 * starts the directory and points the directory settings in Cfg at it; stopDirectory puts those
 * settings back and deletes the files. Tests publish a new CRL by replacing two attributes of the
 * CA entry. They then check what SKSCRL, the DAO and the module's programs in child JVMs enter
 * into or find in the CRL table, which is emptied after every test.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.taltavia.gss.Ftc;
import com.taltavia.gss.SKSCRL;
import com.taltavia.gss.SKSDAO;
import com.taltavia.gss.SKSKeys;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.Base64;
import com.taltavia.xml.dsig.SignatureVerifyException;
import com.taltavia.xml.dsig.VerifyMS;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.ldap.CADirectory;
import stubs.sks.KeyTool;

/**
 * SKS keys with the CA's directory (stand-in): the module's container (SKSKeys) trusts the CA's
 * key, the CA entry holds the CRL the CA signed, and under it the module key's certificate entry.
 */
public class SKSDirectoryTest {
  /**
   * CA and SIGNER come from SKSKeys, so the directory entries name the same issuer and subject as
   * the module's key container; OTHER is never the signer and serves for CRLs that revoke none of
   * the module's keys.
   */
  static final String CA = SKSKeys.ISSUER, SIGNER = SKSKeys.SIGNER, OTHER = "CN=Other,O=EXAMPLE,C=RU";
  /**
   * Bytes stored as the userCertificate of the module entry; the fetch test compares their Base64
   * form with the value the DAO stored.
   */
  static final byte[] CERT = "SKS certificate of the module".getBytes();
  /**
   * Cfg settings this class overrides; saved keeps each one's prior value at the same index, for
   * stopDirectory.
   */
  static final String[] SET = {"ldapURL", "caDN.1", "ldapUser", "ldapPassword"};
  static String[] saved = new String[SET.length];
  static File dir, caCAD;
  static InMemoryDirectoryServer ds;

  @BeforeClass
  public static void startDirectory() throws Exception {
    // The Ftc provider is registered before any test asks CertificateFactory for the "SKS" type.
    Security.addProvider(new Ftc());
    DbStandIn.start();
    KeyFixture.apply();
    dir = Files.createTempDirectory("sks-ca").toFile();
    caCAD = new File(dir, "ca");
    // The CA's key container goes in the temp directory, and the next line makes the module's
    // container SKSKeys.CAD trust it, so CRLs signed with this key can be checked by the module.
    KeyTool.create(caCAD, SKSKeys.PIN, SKSKeys.PASSWORD, CA, 1, CA);
    KeyTool.trust(SKSKeys.CAD, caCAD);
    File ca = new File(dir, "ca.ldif"), user = new File(dir, "user.ldif");
    // ca.ldif gets the CA entry with a first CRL listing only OTHER at version 1, signed with the
    // CA key.
    KeyTool.crl(caCAD, SKSKeys.PIN, SKSKeys.PASSWORD, ca, Arrays.asList(entry(OTHER, "1")));
    // The module's certificate entry sits directly under the CA entry; Retriever and ObjectMgr
    // read these attributes, such as serial number 77.
    Entry e = new Entry("CN=Module," + CA);
    e.addAttribute("owner", SIGNER);
    e.addAttribute("issuer", CA);
    e.addAttribute("version", "" + SKSKeys.VERSION);
    e.addAttribute("serialNumber", "77");
    e.addAttribute("userCertificate", CERT);
    Files.write(user.toPath(), e.toLDIFString().getBytes());
    ds = CADirectory.start(0, ca.getPath(), user.getPath());
    // Values line up with SET by index: a URL built from the port the server reports, the CA as
    // base DN, and an empty user and password.
    String[] values = {"ldap://127.0.0.1:" + ds.getListenPort() + "/", CA, "", ""};
    for (int i = 0; i < SET.length; i++) {
      // The old value is read before it is overwritten, so stopDirectory can restore it.
      saved[i] = Cfg.getProperty(SET[i]);
      Cfg.setProperty(SET[i], values[i]);
    }
  }

  @AfterClass
  public static void stopDirectory() {
    ds.shutDown(true);
    // Cfg cannot remove a setting: those unset before keep this class's values
    for (int i = 0; i < SET.length; i++)
      if (saved[i] != null)
        Cfg.setProperty(SET[i], saved[i]);
    // The CA container directory is emptied and removed before dir, because File.delete does not
    // remove a non-empty directory.
    for (File f : caCAD.listFiles())
      f.delete();
    caCAD.delete();
    for (File f : dir.listFiles())
      f.delete();
    dir.delete();
  }

  @After
  public void emptyCRLTable() throws Exception {
    // Storing an empty entry list after each test keeps one test's revocations from revoking
    // another test's signer.
    new SKSDAO().putCRLEntries(new String[0]);
  }

  static String entry(String owner, String version) {
    // An entry is the owner's length, the owner and the version, separated by spaces;
    // entry("CN=A", "3") gives "4 CN=A 3".
    return owner.length() + " " + owner + " " + version;
  }

  /** The crlsignature the CA makes for a CRL of one entry. */
  static String signature(String owner, String version) throws Exception {
    // Each call rewrites the same crl.ldif; only the crlsignature value of the new CA entry is
    // returned.
    File f = new File(dir, "crl.ldif");
    KeyTool.crl(caCAD, SKSKeys.PIN, SKSKeys.PASSWORD, f, Arrays.asList(entry(owner, version)));
    LDIFReader r = new LDIFReader(f);
    Entry e = r.readEntry();
    r.close();
    return e.getAttributeValue("crlsignature");
  }

  static void setCRL(String crl, String signature) throws Exception {
    // Both attributes are replaced in one modify request. Passing a signature made for another CRL
    // lets a test publish a CRL that does not match its signature.
    ds.modify(CA, new Modification(ModificationType.REPLACE, "certificaterevocationlist", crl),
        new Modification(ModificationType.REPLACE, "crlsignature", signature));
  }

  /** The CA publishes a new CRL, signed with its key. */
  static void publish(String owner, String version) throws Exception {
    setCRL(entry(owner, version), signature(owner, version));
  }

  /** A request signed as the module signs, its certificate chosen by defaultSignatureAlgorithm. */
  static String signed(String text) throws Exception {
    // The earlier algorithm, or MD5withRSA if none was set, is put back right after
    // getCertificate, so only this lookup sees "SKS".
    String algorithm = Cfg.getProperty("defaultSignatureAlgorithm", "MD5withRSA");
    Cfg.setProperty("defaultSignatureAlgorithm", "SKS");
    CertificatePool pool = CertificatePool.getInstance();
    Certificate cert = pool.getCertificate();
    Cfg.setProperty("defaultSignatureAlgorithm", algorithm);
    StringWriter out = new StringWriter();
    out.write("<Document>");
    // The signature is wrapped in a Document element around a Request whose text the tests vary
    // and later tamper with.
    XMLSigner.signEnveloping(out, AppUtils.getDocumentElement("<Request stan=\"s\">" + text + "</Request>"),
        pool.getPrivateKey(cert), cert);
    out.write("</Document>\n");
    return out.toString();
  }

  static void refused(String document) throws Exception {
    try {
      // Passes only if createCertificates throws SignatureVerifyException with exactly this
      // message; returning normally reaches fail().
      new ObjectMgr().createCertificates(new VerifyMS(), AppUtils.getDocumentElement(document));
      fail();
    } catch (SignatureVerifyException e) {
      assertEquals("Certificate in CRL.", e.getMessage());
    }
  }

  static boolean revoked(String subject, String issuer, String serial, String version) throws Exception {
    return new OraPooledDBAccessMgr().isCRLEntry(subject, issuer, serial, version);
  }

  /** A program of the module in a child JVM, with the SKS and directory settings of this JVM. */
  static ModuleProcess run(Properties settings, String stdin, String... args) throws Exception {
    // The child JVM gets the SKS container settings and the directory settings from this JVM's
    // Cfg, because startDirectory changed them only here.
    for (String k : new String[] {"sksCAD", "sksPin", "sksPassword"})
      settings.setProperty(k, Cfg.getProperty(k));
    for (String k : SET)
      settings.setProperty(k, Cfg.getProperty(k));
    String[] a = new String[args.length + 1];
    // The library path is made absolute, so it does not depend on the child's working directory.
    a[0] = "-Djava.library.path=" + new File(System.getProperty("java.library.path")).getAbsolutePath();
    System.arraycopy(args, 0, a, 1, args.length);
    return new ModuleProcess(settings, stdin, a);
  }

  static String docVerify(String document) throws Exception {
    // DocVerify reads the signed document from standard input in -dom mode; its log is read only
    // after the process exits.
    ModuleProcess p = run(ModuleProcess.settings(), document, DocVerify.class.getName(), "-dom");
    p.process.waitFor();
    String log = p.log();
    p.stop();
    return log;
  }

  @Test
  public void moduleWithSKSCertificateSignsWithSKSAndTheSignatureVerifiesUntilTampered() throws Exception {
    String signed = signed("job 1");
    // KeyName SKS shows the pool picked the SKS certificate; changing "job 1" to "job X"
    // afterwards breaks the object digest, so DocVerify reports All: Bad.
    assertTrue(signed, signed.contains("<KeyName>SKS</KeyName>"));
    String out = docVerify(signed);
    assertTrue(out, out.contains("--> SignedInfo: Ok\n--> All: Ok\n"));
    assertTrue(out, out.contains("Signer: " + SIGNER + "\nCertificate Issuer: " + CA + "\n"));
    out = docVerify(signed.replace("job 1", "job X"));
    assertTrue(out, out.contains("--> All: Bad\n"));
  }

  @Test
  public void xmlVerifierRefusesTheSKSCertificateItCannotCheckForTrust() throws Exception {
    try {
      new XMLVerifier().verify(AppUtils.getDocumentElement(signed("job 5")));
      fail();
    } catch (SignatureVerifyException e) {
      assertEquals("Untrusted certificate found.", e.getMessage());
    }
  }

  @Test
  public void crlNotMatchingItsSignatureIsNotTaken() throws Exception {
    publish(OTHER, "1");
    SKSCRL crl = (SKSCRL) CertificateFactory.getInstance("SKS").generateCRL(null);
    // The first update takes the CRL naming OTHER at version 1, whose signature matches.
    crl.update();
    // This CRL names SIGNER at version 3 but carries the signature for OTHER at version 1, so
    // update must throw SignatureException.
    setCRL(entry(SIGNER, "3"), signature(OTHER, "1"));
    try {
      crl.update();
      fail();
    } catch (SignatureException e) {
    }
    // The CRL still shows the earlier content, so a CRL whose signature fails replaces nothing.
    assertEquals("subject=" + OTHER + ", issuer=" + CA + ", #=0 vers=1\n", crl.toString());
  }

  @Test
  public void crlWhoseStoringFailedIsStoredByTheNextUpdate() throws Exception {
    SKSCRL crl = (SKSCRL) CertificateFactory.getInstance("SKS").generateCRL(null);
    publish(SIGNER, "3");
    try (Connection c = DriverManager.getConnection(Cfg.getProperty("dbURL"), DbStandIn.USER, DbStandIn.PASSWORD);
        Statement s = c.createStatement()) {
      // With tblCRL renamed, storing the CRL fails with SQLException; the finally block renames it
      // back so the following update and later tests find the table.
      s.execute("ALTER TABLE tblCRL RENAME TO tblCRLaway");
      try {
        crl.update();
        fail();
      } catch (SQLException e) {
      } finally {
        s.execute("ALTER TABLE tblCRLaway RENAME TO tblCRL");
      }
    }
    // The directory CRL is unchanged, yet this update must still store it, since the earlier
    // storing failed.
    crl.update();
    assertTrue(revoked(SIGNER, CA, null, "3"));
  }

  @Test
  public void crlEntryIsFoundWhileAnotherInstanceRewritesTheSameCRL() throws Exception {
    // 1999 other entries put SIGNER last, so a rewrite lasts long enough for the reader to look up
    // SIGNER while the writer is running.
    String[] entries = new String[2000];
    for (int i = 0; i < entries.length - 1; i++)
      entries[i] = entry("CN=User" + i + ",O=EXAMPLE,C=RU", "1");
    entries[entries.length - 1] = entry(SIGNER, "3");
    SKSDAO writer = new SKSDAO(), reader = new SKSDAO();
    writer.putCRLEntries(entries);
    // Runnable cannot throw SQLException, so it is rethrown unchecked.
    Thread t = new Thread(() -> {
      try {
        writer.putCRLEntries(entries);
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    });
    t.start();
    boolean found = true;
    // found is ANDed over every lookup, so a single miss while the rewrite runs fails the test.
    while (t.isAlive())
      found &= reader.isCRLEntry(SIGNER, CA, null, "3");
    t.join();
    assertTrue(found);
  }

  @Test
  public void crlRetrieverMainEntersTheCRL() throws Exception {
    publish(SIGNER, "3");
    ModuleProcess p = run(ModuleProcess.settings(), null, CRLRetriever.class.getName());
    // The retriever must exit with code 0; its log is the failure message.
    assertEquals(p.log(), 0, p.process.waitFor());
    p.stop();
    assertTrue(revoked(SIGNER, CA, null, "3"));
  }

  @Test
  public void gssMainPrintsTheCRLItRead() throws Exception {
    publish(SIGNER, "3");
    ModuleProcess p = run(ModuleProcess.settings(), null, com.taltavia.gss.Main.class.getName());
    // Waits up to 300 times 100 ms, that is 30 seconds, for the DONE line before reading the log.
    for (int i = 0; i < 300 && !p.log().contains("--> DONE."); i++)
      Thread.sleep(100);
    String log = p.log();
    p.stop();
    assertTrue(log, log.contains("CRL==subject=" + SIGNER + ", issuer=" + CA + ", #=0 vers=3\n"));
    assertTrue(log, log.contains("--> DONE."));
  }

  @Test
  public void srvWithCaCRLSleepKeepsTheCRLCurrent() throws Exception {
    publish(OTHER, "1");
    Properties cfg = ModuleProcess.settings();
    // Only the plain port is kept, and caCRLSleep is set to 1 for Srv.
    int port = ModuleProcess.freePort();
    cfg.setProperty("PORT", "" + port);
    cfg.remove("SSLPORT");
    cfg.remove("INTERNAL_PORT");
    cfg.setProperty("caCRLSleep", "1");
    ModuleProcess srv = run(cfg, null, Srv.class.getName());
    try {
      srv.awaitPort(port);
      // The first CRL, naming OTHER, is already expected in the table once the port answers.
      assertTrue(revoked(OTHER, CA, null, "1"));
      publish(SIGNER, "3");
      // Polls up to 100 times 100 ms, 10 seconds, for the CRL published after Srv started.
      for (int i = 0; i < 100 && !revoked(SIGNER, CA, null, "3"); i++)
        Thread.sleep(100);
      assertTrue(srv.log(), revoked(SIGNER, CA, null, "3"));
      // Once the new CRL is in, OTHER is no longer listed, so the stored entries were replaced,
      // not added to.
      assertFalse(revoked(OTHER, CA, null, "1"));
    } finally {
      srv.stop();
    }
  }

  @Test
  public void unknownSKSSignerIsFetchedFromTheDirectoryAndStored() throws Exception {
    // SIGNER's certificate is not in the database beforehand; createCertificates must take it from
    // the directory entry, whose serial number is 77.
    AppCertificate[] certs =
        new ObjectMgr().createCertificates(new VerifyMS(), AppUtils.getDocumentElement(signed("job 3")));
    assertEquals("77", certs[0].getSerialNumber());
    AppCertificate stored = new OraPooledDBAccessMgr().findCertificate(SIGNER, CA, null, "3");
    assertEquals(certs[0].getCertID(), stored.getCertID());
    assertEquals(Base64.encode(CERT), stored.getValue());
  }

  /** Retriever's lookups that find nothing close their connection: a directory taking two still answers. */
  @Test
  public void retrieverLookupsFindingNothingLeaveNoConnectionOpen() throws Exception {
    // This second directory accepts at most two connections. It gets copies of the CA and module
    // entries, and a null schema lets them be added without schema checks.
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(CA);
    config.setSchema(null);
    config.setMaxConnections(2);
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
    InMemoryDirectoryServer two = new InMemoryDirectoryServer(config);
    two.add(ds.getEntry(CA));
    two.add(ds.getEntry("CN=Module," + CA));
    two.startListening();
    try {
      Retriever r = new Retriever("ldap://127.0.0.1:" + two.getListenPort() + "/" + CA);
      // Three lookups at version "0" find nothing; if each left its connection open, the fourth
      // lookup could not connect and return serial number 77.
      for (int i = 0; i < 3; i++)
        assertTrue(r.retrieve(SIGNER, CA, "0").isEmpty());
      assertEquals("77", r.retrieve(SIGNER, CA, "" + SKSKeys.VERSION).get("serialnumber"));
    } finally {
      two.shutDown(true);
    }
  }

  @Test
  public void cancelledX509CertificatesAreRefused() throws Exception {
    File certs = new File(dir, "cancel.cer"), appmod = new File(KeyFixture.dir(), "appmod.cer");
    // cancel.cer holds the appmod certificate followed by the client certificate, and
    // CancelCertificate is run on that file.
    Files.write(certs.toPath(), Files.readAllBytes(appmod.toPath()));
    Files.write(certs.toPath(), Files.readAllBytes(new File(KeyFixture.dir(), "client.cer").toPath()),
        StandardOpenOption.APPEND);
    ModuleProcess p = run(ModuleProcess.settings(), null, CancelCertificate.class.getName(), certs.getPath());
    assertEquals(p.log(), 0, p.process.waitFor());
    p.stop();
    // A request signed with code 6004 must then be refused as "Certificate in CRL."
    refused(ModuleClient.signed("<Request stan=\"sks-4\">job 4</Request>", "6004"));
    try (FileInputStream in = new FileInputStream(appmod)) {
      X509Certificate c = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
      // The appmod certificate is looked up as revoked by its issuer DN and serial number, with
      // subject and version null.
      assertTrue(revoked(null, "" + c.getIssuerDN(), "" + c.getSerialNumber(), null));
    }
  }
}
