/*
 * Starts a Srv with a database of its own and RegSrv launched by it through MODULE_SRV_CLASS, then
 * drives registration from the test client. registration() sends the signed NewClientRequest once
 * and caches the answer, so tests relying on the client being registered may run in any order.
 * query() reads single values from the database named by dbURL. The last test runs a RegWorker in
 * this JVM to check how it returns to the pool.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import oracle.jdbc.driver.OracleDriver;
import oracle.standin.Launcher;

import org.hsqldb.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * Registration: a signed Register/NewClientRequest on the client port of a Srv (application
 * system: the database stand-in's ProcessXMLRegister), and the registration server RegSrv,
 * started by that Srv as MODULE_SRV_CLASS or alone, binding an application user ID to the
 * registered certificate. The Srv has a database of its own, so the test client's certificate
 * is registered by this class only.
 */
public class RegistrationTest {
  /** Issuer and subject of the test client's certificate (self-signed); caDN.1 */
  static final String CLIENT = "CN=Client, O=Example";
  static Properties cfg;
  static Server db;
  static ModuleProcess srv;
  static int port, regPort;
  /**
   * Cached answer to the one registration; guarded by the synchronized registration().
   */
  static String registration;

  @BeforeClass
  public static void startSrv() throws Exception {
    cfg = ModuleProcess.settings();
    int dbPort = ModuleProcess.freePort();
    // A database named registration of its own, so no other class's data affects the client and
    // row counts checked here.
    db = Launcher.start(dbPort, "registration", DbStandIn.USER, DbStandIn.PASSWORD, null);
    cfg.setProperty("dbURL", "jdbc:oracle:thin:@127.0.0.1:" + dbPort + ":registration");
    cfg.setProperty("appURL", cfg.getProperty("dbURL"));
    cfg.setProperty("PORT", "" + (port = ModuleProcess.freePort()));
    cfg.remove("SSLPORT");
    cfg.remove("INTERNAL_PORT");
    cfg.setProperty("MODULE_SRV_CLASS", "com.taltavia.appmod.RegSrv");
    cfg.setProperty("REG_PORT", "" + (regPort = ModuleProcess.freePort()));
    // The client certificate is self-signed, so its own name is set as caDN.1.
    cfg.setProperty("caDN.1", CLIENT);
    srv = new ModuleProcess(cfg, null, "com.taltavia.appmod.Srv");
    srv.awaitPort(port);
    // Both ports are awaited: the client port for Register and the RegSrv port for
    // RegisterRequest.
    srv.awaitPort(regPort);
  }

  @AfterClass
  public static void stopSrv() throws Exception {
    srv.stop();
    db.stop();
  }

  /** The first value the query finds in the database at dbURL. */
  static String query(Properties cfg, String sql, String... args) throws Exception {
    Properties login = new Properties();
    login.setProperty("user", DbStandIn.USER);
    login.setProperty("password", DbStandIn.PASSWORD);
    // Each call opens and closes its own connection, so it sees what the child Srv has committed.
    try (Connection c = new OracleDriver().connect(cfg.getProperty("dbURL"), login);
         PreparedStatement ps = c.prepareStatement(sql)) {
      // JDBC parameters are 1-based, so args[0] binds the first ?.
      for (int i = 0; i < args.length; i++)
        ps.setString(i + 1, args[i]);
      ResultSet rs = ps.executeQuery();
      // null when the query finds no row.
      return rs.next() ? rs.getString(1) : null;
    }
  }

  /** The module's answer to the client's registration, made once. */
  static synchronized String registration() throws Exception {
    if (registration == null)
      registration = ModuleClient.exchange(port, ModuleClient.signed("<Register><NewClientRequest/></Register>", "7101"));
    return registration;
  }

  static String registerRequest(int port, String applicant, String clientID) throws Exception {
    // RegisterRequest is sent as plain unsigned XML with a fixed stan, ended by a newline.
    return ModuleClient.exchange(port, "<Register stan=\"7102\"><RegisterRequest><applicant>" + applicant
        + "</applicant><clientID>" + clientID + "</clientID></RegisterRequest></Register>\n");
  }

  @Test
  public void signedNewClientRequestCreatesTheClientAndIsAnsweredWithTheSignedRegister() throws Exception {
    Element register = ModuleClient.verified(registration());
    assertEquals("Register", register.getTagName());
    // The applicant is the subject, a dot, then the issuer; both are CLIENT here.
    assertEquals(CLIENT + "." + CLIENT, register.getElementsByTagName("applicant").item(0).getTextContent());
    assertTrue(register.getElementsByTagName("clientID").item(0).getTextContent().matches("\\d+"));
    assertEquals("1", query(cfg, "SELECT COUNT(*) FROM tblClient c, tblCertificate t"
        + " WHERE c.certID = t.certID AND t.subjectName = ?", CLIENT));
  }

  @Test
  public void certificateRegisteredTwiceIsCode104() throws Exception {
    registration();
    String again = ModuleClient.exchange(port, ModuleClient.signed("<Register><NewClientRequest/></Register>", "7103"));
    // Same certificate, new stan: the second registration must be refused with 104.
    assertEquals("104", SrvTest.errCode(again));
  }

  @Test
  public void registerRequestOnTheRegistrationPortBindsTheApplicationUserID() throws Exception {
    registration();
    String reply = registerRequest(regPort, CLIENT + "." + CLIENT, "user-7");
    assertTrue(reply, reply.startsWith("<Register stan=\"7102\"><RegisterResponse><Code><errCode>0</errCode>"));
    // No WHERE clause is needed because this database holds only the one registered client.
    assertEquals("user-7", query(cfg, "SELECT applicationUserID FROM tblClient"));
  }

  @Test
  public void regSrvAloneAnswersAnUnknownApplicantWithCode105() throws Exception {
    Properties alone = (Properties) cfg.clone();
    int p = ModuleProcess.freePort();
    alone.setProperty("REG_PORT", "" + p);
    ModuleProcess regSrv = new ModuleProcess(alone, null, "com.taltavia.appmod.RegSrv");
    try {
      regSrv.awaitPort(p);
      // An issuer of CN=Nobody matches no registered certificate.
      assertEquals("105", SrvTest.errCode(registerRequest(p, CLIENT + ".CN=Nobody", "user-8")));
    } finally {
      regSrv.stop();
    }
  }

  @Test
  public void idleWorkerWokenWithoutASocketStaysInThePoolOnce() throws Exception {
    RegWorker w = new RegWorker();
    RegSrv.pool.addElement(w);
    Thread t = new Thread(w);
    t.setDaemon(true);
    t.start();
    // Busy-waits until the worker thread blocks in a wait.
    while (t.getState() != Thread.State.WAITING)
      Thread.sleep(10);
    // notify() needs w's monitor, hence the synchronized block.
    synchronized (w) {
      w.notify();
    }
    // Gives the woken worker time to act; the pool must then still hold it once, not twice.
    Thread.sleep(200);
    assertEquals(1, RegSrv.pool.size());
    // The static pool is cleared so other tests start with it empty.
    RegSrv.pool.clear();
  }
}
