/*
 * Runs each application manager and Ora8ExtAppConnector against what DbStandIn.start sets up once
 * for the class. Four managers go through the answers helper, which exercises both forms of
 * processXmlData, registration and raw-data saving, using stans built from the class name. The
 * other tests cover the connector, closing one instance while another stays open, multi-line
 * replies, and requests that get no reply.
 */
package com.taltavia.appmod;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

/** The appMgr classes and Ora8ExtAppConnector against the stand-in application system. */
public class AppMgrTest {
  @BeforeClass
  public static void standIn() throws Exception {
    DbStandIn.start();
  }

  @Test
  public void applicationMgr() throws Exception {
    answers(new ApplicationMgr(), true);
  }

  @Test
  public void oraBigAppMgr() throws Exception {
    answers(new OraBigAppMgr(), true);
  }

  @Test
  public void oraPooledAppMgr() throws Exception {
    // false: this manager is not expected to reject a second raw-data save under one stan, so
    // answers skips that check.
    answers(new OraPooledAppMgr(), false);
  }

  @Test
  public void ora8PooledAppMgr() throws Exception {
    answers(new Ora8PooledAppMgr(), true);
  }

  @Test
  public void ora8ExtAppConnector() throws Exception {
    Ora8ExtAppConnector connector = new Ora8ExtAppConnector();
    // The connector takes the request and its ext-info as a two-element array and answers in the
    // same shape.
    String[] reply = connector.processXmlEvent(new String[] {
        "<Request stan=\"ext-1\"><sum>3</sum></Request>", "<ext-info action=\"request\" need-sign=\"yes\"/>"});
    assertEquals("<Response stan=\"ext-1\"><sum>3</sum></Response>", reply[0]);
    // The reply's ext-info changes action from request to response and keeps need-sign as it was
    // sent.
    assertEquals("<ext-info action=\"response\" need-sign=\"yes\"/>", reply[1]);
    connector.close();
  }

  /** Closing one instance leaves the shared cache to those still open. */
  @Test
  public void closeLeavesOtherInstancesWorking() throws Exception {
    OraPooledAppMgr app = new OraPooledAppMgr();
    // A second instance is closed before the first one is used, so the assertion shows that close
    // does not tear down what the other instance still needs.
    new OraPooledAppMgr().close();
    assertEquals("<Response stan=\"open-1\"/>", app.processXmlData("<Request stan=\"open-1\"/>"));
    app.close();
    Ora8ExtAppConnector connector = new Ora8ExtAppConnector();
    new Ora8ExtAppConnector().close();
    assertEquals("<Response stan=\"open-2\"/>",
        connector.processXmlEvent(new String[] {"<Request stan=\"open-2\"/>", "<ext-info/>"})[0]);
    connector.close();
  }

  /** A reply text that spans lines keeps its line break. */
  @Test
  public void multiLineReply() throws Exception {
    Ora8ExtAppConnector connector = new Ora8ExtAppConnector();
    assertEquals("<Response stan=\"ext-2\">two\nlines</Response>",
        connector.processXmlEvent(new String[] {"<Request stan=\"ext-2\">two\nlines</Request>", "<ext-info/>"})[0]);
    connector.close();
  }

  /** Status 1 (no stan, no applicant, no application data) and 2 (the stan is taken). */
  @Test
  public void nonZeroStatusGivesNoReply() throws Exception {
    ApplicationMgr app = new ApplicationMgr();
    assertNull(app.processXmlData("<Request><sum>1</sum></Request>"));
    app.processXmlData("<Request stan=\"taken\"/>");
    // Reusing the stan "taken" makes the two-argument form return an array of two nulls rather
    // than null.
    assertArrayEquals(new String[2], app.processXmlData("<Request stan=\"taken\"/>", null));
    app.close();
    // These managers expect "taken" to be in use already, from the ApplicationMgr call above.
    assertNull(new OraBigAppMgr().processXmlData("<Request stan=\"taken\"/>"));
    assertNull(new Ora8PooledAppMgr().processXmlData("<Request stan=\"taken\"/>", null));
    try {
      new OraPooledAppMgr().processXmlNewClientRequest("<Register stan=\"8\"><NewClientRequest/></Register>");
      fail("registered without applicant");
    } catch (DAOException e) {
    }
    // An empty request text gets no reply from the connector.
    assertNull(new Ora8ExtAppConnector().processXmlEvent(new String[] {"", "<ext-info/>"}));
  }

  /** Both forms of processXmlData, a registration, and (where kept) the raw document. */
  private void answers(Application app, boolean keepsRawData) throws Exception {
    // The simple class name prefixes each stan, for example "OraBigAppMgr-1", so the four managers
    // never reuse one another's stans.
    String stan = app.getClass().getSimpleName();
    assertEquals("<Response stan=\"" + stan + "-1\"><sum>5</sum></Response>",
        app.processXmlData("<Request stan=\"" + stan + "-1\"><sum>5</sum></Request>"));
    String[] reply = app.processXmlData("<Request stan=\"" + stan + "-2\"><sum>6</sum></Request>",
        "<ext-info action=\"request\" need-sign=\"no\"/>");
    assertEquals("<Response stan=\"" + stan + "-2\"><sum>6</sum></Response>", reply[0]);
    assertEquals("<ext-info action=\"response\" need-sign=\"no\"/>", reply[1]);
    String applicant = "<applicant>CN=CA.CN=" + stan + "</applicant>";
    // The registration reply echoes the request with a numeric clientID added after the applicant.
    assertTrue(app.processXmlNewClientRequest("<Register stan=\"7\"><NewClientRequest>" + applicant
        + "</NewClientRequest></Register>").matches("<Register stan=\"7\"><NewClientRequest>" + applicant
        + "<clientID>\\d+</clientID></NewClientRequest></Register>"));
    // The first save must succeed for every manager.
    app.saveRawData(stan, "<Document stan=\"1\"/>");
    if (keepsRawData)
      try {
        app.saveRawData(stan, "<Document stan=\"1\"/>");
        fail("saved twice under one stan");
      } catch (DAOException e) {
      }
    app.close();
  }
}
