/*
 * Starts one Srv child JVM for the whole class on newly chosen ports, then acts as its client. It
 * checks the replies to signed, unsigned, tampered, repeated, malformed and version 2 documents,
 * on both the plain and the TLS port, and also runs Router once on a file. startSrv builds the
 * settings that every test shares through cfg, so the ports, the DTD and the missing sksPassword
 * also apply to the second Srv and to the Router that single tests start. Every request carries
 * its own stan, and stopSrv ends the child after the last test.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Srv as the program starts it (a child JVM on the sample settings, the test keys and the
 * database stand-in with its ProcessXMLRequest), and clients on its plain and TLS ports.
 */
public class SrvTest {
  /**
   * Shared by every test; the Srv in withoutPasswordExitsWithMinus4 and the Router run reuse these
   * settings, ports included.
   */
  static Properties cfg;
  static ModuleProcess srv;
  static int port, sslPort, internalPort, regPort;

  @BeforeClass
  public static void startSrv() throws Exception {
    cfg = ModuleProcess.settings();
    // With no sksPassword in the settings, Srv must ask for the key password on its console; the
    // first test checks for that prompt in the log.
    cfg.remove("sksPassword");
    cfg.setProperty("PORT", "" + (port = ModuleProcess.freePort()));
    cfg.setProperty("SSLPORT", "" + (sslPort = ModuleProcess.freePort()));
    cfg.setProperty("INTERNAL_PORT", "" + (internalPort = ModuleProcess.freePort()));
    cfg.setProperty("MODULE_SRV_CLASS", "com.taltavia.appmod.RegSrv");
    cfg.setProperty("REG_PORT", "" + (regPort = ModuleProcess.freePort()));
    // a version 2 document: any root, validated against dtdFile
    File dtd = new File(KeyFixture.dir(), "payment.dtd");
    // The DTD declares only a payment root with text content and an optional stan attribute, which
    // is what the version 2 tests send.
    Files.write(dtd.toPath(), "<!ELEMENT payment (#PCDATA)><!ATTLIST payment stan CDATA #IMPLIED>".getBytes());
    dtd.deleteOnExit();
    cfg.setProperty("dtdFile", dtd.toURI().toString());
    srv = new ModuleProcess(cfg, "secret\n", "com.taltavia.appmod.Srv");
    // Once the plain port accepts connections, the child has read its console input and opened at
    // least that listener.
    srv.awaitPort(port);
  }

  @AfterClass
  public static void stopSrv() throws Exception {
    srv.stop();
  }

  /**
   * Returns the text of the first errCode element; a reply without one makes item(0) null and the
   * call fails with a NullPointerException.
   */
  static String errCode(String reply) throws Exception {
    return AppUtils.getDocumentElement(reply).getElementsByTagName("errCode").item(0).getTextContent();
  }

  @Test
  public void startsTheListenersOfItsSettingsWithThePasswordFromTheConsole() throws Exception {
    // All four listeners must accept connections, not just the plain one that startSrv waited for.
    for (int p : new int[] {port, sslPort, internalPort, regPort})
      srv.awaitPort(p);
    assertTrue(srv.log().startsWith("Enter secret key password: "));
  }

  @Test
  public void withoutPasswordExitsWithMinus4() throws Exception {
    ModuleProcess p = new ModuleProcess(cfg, "", "com.taltavia.appmod.Srv");
    // Where the exit status is reported as one unsigned byte, an exit code of -4 arrives as 256 -
    // 4 = 252; the child's log serves as the failure message.
    assertEquals(p.log(), 256 - 4, p.process.waitFor());
    p.stop();
  }

  @Test
  public void signedRequestIsStoredPassedOnAndAnsweredSigned() throws Exception {
    // The body is signed into a document with stan 5002, which is the value looked up in
    // tblDocument below.
    String reply = ModuleClient.exchange(port, ModuleClient.signed("<Request stan=\"srv-2\">job 2</Request>", "5002"));
    Element response = ModuleClient.verified(reply);
    assertEquals("Response", response.getTagName());
    assertEquals("job 2", response.getTextContent());
    Properties login = new Properties();
    login.setProperty("user", DbStandIn.USER);
    login.setProperty("password", DbStandIn.PASSWORD);
    try (Connection c = new OracleDriver().connect(cfg.getProperty("dbURL"), login);
         PreparedStatement ps = c.prepareStatement("SELECT docID FROM tblDocument WHERE stan = ?")) {
      ps.setString(1, "5002");
      ResultSet rs = ps.executeQuery();
      rs.next();
      // the application system got the stored document's docID as stan
      assertEquals(rs.getString(1), response.getAttribute("stan"));
      // A second row would mean the document was stored twice under that stan.
      assertFalse(rs.next());
    }
  }

  @Test
  public void unsignedRequestIsAnsweredUnsigned() throws Exception {
    // The reply must keep the outer stan 5003 and the inner srv-3, with a newline after the
    // Document start tag.
    String reply = ModuleClient.exchange(port, "<Document stan=\"5003\"><Request stan=\"srv-3\">job 3</Request></Document>\r\n");
    assertTrue(reply, reply.contains("<Document stan=\"5003\">\n<Response stan=\"srv-3\">job 3</Response></Document>"));
    assertFalse(reply.contains("Signature"));
  }

  @Test
  public void signatureThatDoesNotVerifyIsCode54() throws Exception {
    String request = ModuleClient.signed("<Request stan=\"srv-4\">job 4</Request>", "5004");
    // Changing the text after signing keeps the XML well formed, so code 54 must come from the
    // signature check.
    assertEquals("54", errCode(ModuleClient.exchange(port, request.replace(">job 4<", ">job X<"))));
  }

  @Test
  public void documentSentTwiceIsCode103() throws Exception {
    String request = ModuleClient.signed("<Request stan=\"srv-5\">job 4</Request>", "5005");
    // The first exchange must verify, so the 103 on the second one comes from the repeat and not
    // from a bad request.
    ModuleClient.verified(ModuleClient.exchange(port, request));
    assertEquals("103", errCode(ModuleClient.exchange(port, request)));
  }

  @Test
  public void version2DocumentSentTwiceIsFault103() throws Exception {
    String request = ModuleClient.signed("<payment stan=\"srv-6\">job 4</payment>", "5006");
    ModuleClient.verified(ModuleClient.exchange(port, request));
    // Version 2 errors take another shape: a fault root whose common-detail child holds the code
    // as an attribute.
    Element fault = AppUtils.getDocumentElement(ModuleClient.exchange(port, request));
    assertEquals("fault", fault.getTagName());
    assertEquals("103", ((Element) fault.getElementsByTagName("common-detail").item(0)).getAttribute("code"));
  }

  @Test
  public void version2DocumentWithThePrefixN1IsAnswered() throws Exception {
    String request = ModuleClient.signed("<n1:payment xmlns:n1=\"http://www.ftc.ru/rbs\" stan=\"srv-11\">job 7</n1:payment>", "5011");
    assertEquals("job 7", ModuleClient.verified(ModuleClient.exchange(port, request)).getTextContent());
  }

  @Test
  public void malformedDocumentIsCode10() throws Exception {
    // The Request element is never closed, so the document is not well formed.
    assertEquals("10", errCode(ModuleClient.exchange(port, "<Document stan=\"5007\"><Request></Document>\r\n")));
  }

  @Test
  public void tlsPortWithClientCertificate() throws Exception {
    String reply = ModuleClient.exchange(ModuleClient.tls(sslPort),
        ModuleClient.signed("<Request stan=\"srv-8\">job 5</Request>", "5008"));
    assertEquals("job 5", ModuleClient.verified(reply).getTextContent());
  }

  @Test
  public void routerMainProcessesARequestFile() throws Exception {
    File in = new File(KeyFixture.dir(), "request.xml"), out = new File(KeyFixture.dir(), "reply.xml");
    Files.write(in.toPath(), ModuleClient.signed("<Request stan=\"srv-10\">job 6</Request>", "5010").getBytes("UTF-8"));
    // Router runs as its own child JVM on cfg, with no console input and with the request and
    // reply files as arguments.
    ModuleProcess router = new ModuleProcess(cfg, null, "com.taltavia.appmod.Router", in.getPath(), out.getPath());
    assertEquals(router.log(), 0, router.process.waitFor());
    router.stop();
    assertEquals("job 6", ModuleClient.verified(new String(Files.readAllBytes(out.toPath()), "UTF-8")).getTextContent());
    in.delete();
    out.delete();
  }
}
