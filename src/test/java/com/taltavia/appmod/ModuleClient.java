package com.taltavia.appmod;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.Hashtable;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.w3c.dom.Element;

/**
 * A client of the module as AppConnectorTest is one: signs with the client key of KeyFixture and
 * verifies the module's answers with the certificates client.jks trusts.
 */
class ModuleClient {

  static KeyStore store() throws Exception {
    KeyStore ks = KeyStore.getInstance("JKS");
    try (FileInputStream in = new FileInputStream(new File(KeyFixture.dir(), "client.jks"))) {
      ks.load(in, KeyFixture.PASS.toCharArray());
    }
    return ks;
  }

  /** &lt;Document stan="stan"&gt; holding request signed detached with the client's key. */
  static String signed(String request, String stan) throws Exception {
    KeyStore ks = store();
    StringWriter w = new StringWriter();
    w.write("<Document stan='" + stan + "'>\n");
    AppUtils.signDetached(w, AppUtils.getDocumentElement(request),
        (PrivateKey) ks.getKey("client", KeyFixture.PASS.toCharArray()), ks.getCertificate("client"),
        new Hashtable());
    w.write("</Document>\r\n");
    return w.toString();
  }

  /** Sends text on the socket and reads the answer to its end. */
  static String exchange(Socket s, String text) throws IOException {
    try (Socket socket = s) {
      socket.getOutputStream().write(text.getBytes("UTF-8"));
      socket.getOutputStream().flush();
      return new String(socket.getInputStream().readAllBytes(), "UTF-8");
    }
  }

  static String exchange(int port, String text) throws IOException {
    return exchange(new Socket("127.0.0.1", port), text);
  }

  /** A TLS connection showing the client's certificate and trusting the module's. */
  static Socket tls(int port) throws Exception {
    KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
    kmf.init(store(), KeyFixture.PASS.toCharArray());
    TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509");
    tmf.init(store());
    SSLContext ctx = SSLContext.getInstance("TLS");
    ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    return ctx.getSocketFactory().createSocket("127.0.0.1", port);
  }

  /** Verifies the module's signed answer and gives the object it signed. */
  static Element verified(String reply) throws Exception {
    XMLVerifier v = new XMLVerifier();
    v.setTrustStorePath(new File(KeyFixture.dir(), "client.jks").getPath());
    v.setTrustStorePassword(KeyFixture.PASS);
    v.verify(AppUtils.getDocumentElement(reply));
    return (Element) v.getObjects().iterator().next();
  }
}
