/*
 * Runs a Srv child process against a transfer-module HTTP server inside this JVM, and for each
 * exchange starts a short-lived application-system process that answers from a one-line script.
 * The shared static settings, ports and upload directory are set in start(), which must run before
 * any exchange. answerWithAttachment and exchange drive the module, attachmentURI and kept turn a
 * signed reply into the uploaded file on disk, and the tests check that file's upload, its
 * re-upload on echo, and one URI per file when signDetached1 is called directly.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.tools.Cfg;
import com.taltavia.xml.dsig.ExtInf;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Properties;
import java.util.zip.InflaterInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import stubs.trnmod.TransferModule;

/**
 * Attachments and echo: the application system (TestApplicationSystem through TestApplicationMgr)
 * answers with a file to attach, which the module posts to the transfer module (its stand-in, in
 * this JVM) and signs with the URI it gets; or it answers EchoResponse, and the module sends back
 * a stored document, posting its files again. The module saves its answers (saveReply).
 */
public class AttachmentEchoTest {
  /**
   * Tail of the script line naming the signer, appended after the file name by
   * answerWithAttachment.
   */
  static final String SIGNER = "signer=[CN=AppMod, O=Example][CN=AppMod, O=Example]";
  static Properties cfg;
  static ModuleProcess srv;
  static int port, appPort;
  static File dir, attachment;
  static HttpServer transfer;

  @BeforeClass
  public static void start() throws Exception {
    // Upload directory for the transfer module; kept() resolves attachment URIs into it and stop()
    // empties and removes it.
    dir = Files.createTempDirectory("appmod-trnmod").toFile();
    transfer = TransferModule.start(0, dir);
    attachment = ScriptedAppSystemTest.file("attachment.txt", "attached text");
    cfg = ModuleProcess.settings();
    cfg.setProperty("TRNMOD", "http://127.0.0.1:" + transfer.getAddress().getPort() + "/files/");
    cfg.setProperty("saveReply", "true");
    cfg.setProperty("appMgr", "com.taltavia.appmod.test.TestApplicationMgr");
    // Both settings get the same port, so the module connects to the application system that
    // exchange() starts there.
    cfg.setProperty("TestAppPort", "" + (appPort = ModuleProcess.freePort()));
    cfg.setProperty("TestAppSysPort", "" + appPort);
    cfg.setProperty("PORT", "" + (port = ModuleProcess.freePort()));
    // Without SSLPORT and INTERNAL_PORT the Srv opens only the plain PORT that awaitPort checks
    // below.
    cfg.remove("SSLPORT");
    cfg.remove("INTERNAL_PORT");
    srv = new ModuleProcess(cfg, null, "com.taltavia.appmod.Srv");
    srv.awaitPort(port);
  }

  @AfterClass
  public static void stop() throws Exception {
    srv.stop();
    transfer.stop(0);
    // Only top-level files are removed; dir.delete() succeeds only if the directory is then empty.
    for (File f : dir.listFiles())
      f.delete();
    dir.delete();
  }

  /**
   * The module's answer to a signed request, the application system answering from a script of
   * one line (count=2: awaitPort's connection takes the first answer).
   */
  static String exchange(String scriptLine, String stan) throws Exception {
    // A clone, so the per-call script setting never leaks into the shared cfg used by later tests.
    Properties tas = (Properties) cfg.clone();
    tas.setProperty("TestAppScriptFileName", ScriptedAppSystemTest.file("attachment-echo.script", scriptLine + "\n").getPath());
    ModuleProcess appSystem = new ModuleProcess(tas, null, "com.taltavia.appmod.test.TestApplicationSystem");
    try {
      appSystem.awaitPort(appPort);
      return ModuleClient.exchange(port, ModuleClient.signed("<Request stan=\"" + stan + "\">job</Request>", stan));
    } finally {
      // Stopped even when the exchange throws, so the next test's application system can bind
      // appPort again.
      appSystem.stop();
    }
  }

  static String answerWithAttachment(String stan) throws Exception {
    return exchange("action=response count=2 stan= url= application-data=<Response>with file</Response> file-name="
        + attachment.getPath() + " " + SIGNER, stan);
  }

  /** The URI of the signed answer's attachment. */
  static String attachmentURI(String reply) throws Exception {
    // Returns the first Reference whose URI starts with http:, or null when none does.
    NodeList refs = AppUtils.getDocumentElement(reply).getElementsByTagName("Reference");
    for (int i = 0; i < refs.getLength(); i++)
      if (((Element) refs.item(i)).getAttribute("URI").startsWith("http:"))
        return ((Element) refs.item(i)).getAttribute("URI");
    return null;
  }

  static File kept(String uri) {
    return new File(dir, uri.substring(uri.lastIndexOf('/') + 1));
  }

  @Test
  public void fileOfTheAnswerIsPostedToTheTransferModuleAndSignedUnderItsURI() throws Exception {
    String reply = answerWithAttachment("7501");
    assertEquals("with file", ModuleClient.verified(reply).getTextContent());
    String uri = attachmentURI(reply);
    assertTrue(uri, uri.matches("http://127\\.0\\.0\\.1:\\d+/files/\\d+_attachment\\.txt"));
    // The upload is read back through an Inflater, so the transfer module's copy is expected to be
    // deflate-compressed.
    try (InflaterInputStream in = new InflaterInputStream(new FileInputStream(kept(uri)))) {
      assertEquals("attached text", new String(in.readAllBytes(), "UTF-8"));
    }
  }

  @Test
  public void echoResponseSendsTheStoredDocumentAndPostsItsFilesAgain() throws Exception {
    String first = answerWithAttachment("7502");
    // MAX picks the newest document saved for stan 7502; its docID becomes the stan of the
    // echo-response script line.
    String docID = RegistrationTest.query(cfg, "SELECT MAX(docID) FROM tblDocument WHERE stan = ?", "7502");
    File kept = kept(attachmentURI(first));
    // Deleting the upload first means the exists() check at the end passes only if the echo posted
    // the file again under the same name.
    assertTrue(kept.delete());
    String echo = exchange("action=echo-response count=2 stan=" + docID + " url= application-data=<Response/> file-name= signer=[][]", "7503");
    // The echoed reply must match the first reply character for character, URI included.
    assertEquals(first, echo);
    assertTrue(kept.exists());
  }

  @Test
  public void eachAttachmentGetsTheURIOfItsOwnUpload() throws Exception {
    File a = ScriptedAppSystemTest.file("a.txt", "A"), b = ScriptedAppSystemTest.file("b.txt", "B");
    ExtInf ext = new ExtInf("<ext-info><attaches><file file-link=\"" + a.getPath() + "\" original-name=\"a.txt\" manifest-uri=\"\"/>"
        + "<file file-link=\"" + b.getPath() + "\" original-name=\"b.txt\" manifest-uri=\"\"/></attaches></ext-info>");
    KeyStore ks = ModuleClient.store();
    String trnmod = Cfg.getProperty("TRNMOD", "");
    // Points this JVM's Cfg TRNMOD at the transfer module for the call; the old value, or an empty
    // string if unset, is put back in finally.
    Cfg.setProperty("TRNMOD", cfg.getProperty("TRNMOD"));
    try {
      EDIMgr.signDetached1(new StringWriter(), AppUtils.getDocumentElement("<Request>two files</Request>"),
          new PrivateKey[] {(PrivateKey) ks.getKey("client", KeyFixture.PASS.toCharArray())},
          new Certificate[] {ks.getCertificate("client")}, ext);
    } finally {
      Cfg.setProperty("TRNMOD", trnmod);
    }
    assertEquals(2, ext.getURITable().size());
    // Each URI must end with an underscore and the name of the file the file table maps it to, so
    // a.txt and b.txt cannot share or swap URIs.
    for (String uri : ext.getURITable().stringPropertyNames())
      assertTrue(uri, uri.endsWith("_" + new File(ext.getFileTable().getProperty(uri)).getName()));
  }
}
