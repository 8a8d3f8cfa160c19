/*
 * Command-line round trip that loads a private key and certificate for one alias from a JKS
 * keystore, then parses the input XML file and signs its draft document element. The detached
 * signature is written inside a Document element to the output file. That file is then parsed
 * again and verified, with the same keystore file and store password used as the verifier's trust
 * store. The arguments are positional: the input file, the output file, the alias, the store
 * password, the key password and the keystore path, followed by an optional ext-info file.
 */
package com.taltavia.appmod.test;

import com.taltavia.appmod.AppDocumentContainer;
import com.taltavia.appmod.AppUtils;
import com.taltavia.appmod.XMLSigner;
import com.taltavia.appmod.XMLVerifier;
import com.taltavia.xml.dsig.ExtInf;
import com.sun.net.ssl.internal.ssl.Provider;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.X509Certificate;

import org.apache.log4j.Category;
import org.w3c.dom.Element;

public class SignVerifyTest
{
  private static Category syslog = Category.getInstance(SignVerifyTest.class.getName());

  public SignVerifyTest()
  {
  }

  /**
   * Copies the whole file into memory and decodes it with the platform default charset. A path
   * that cannot be opened throws from the FileInputStream constructor.
   */
  public static String readExtInfo(String fName)
      throws Exception
  {
    FileInputStream fis = new FileInputStream(fName);

    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    int i=0;
    byte[] buf = new byte[1024];
    // Only the i bytes read in each pass are written, because the last chunk is usually partial.
    // For example, a 2500-byte file arrives as 1024, 1024 and 452 bytes.
    while ((i=fis.read(buf)) != -1) {
      baos.write(buf, 0, i);
    }
    baos.flush();
    fis.close();
    return new String(baos.toByteArray());
  }

  public static void main(String[] arg)
    throws Exception
  {
    Security.addProvider(new Provider());

    // Six arguments are required. Only a count of exactly seven makes the ext-info file get read
    // below.
    if (arg.length < 6) {
      System.err.println("Usage: Test <input_xml_file> <output_xml_file> <signer-alias> <storepass> <keypass> <store> [extInfoFile]");
      return;
    }

    // Load store
    char[] storepass= arg[3].toCharArray();
    char[] keypass= arg[4].toCharArray();
    KeyStore keystore= KeyStore.getInstance("JKS");
    try (FileInputStream ksIn = new FileInputStream(arg[5])) {
      keystore.load(ksIn, storepass);
    }

    // Single-element arrays because signDetached takes arrays. KeyStore returns null for an
    // unknown alias, so the arrays would then hold null.
    X509Certificate[]	cert = {(X509Certificate)keystore.getCertificate(arg[2])};
    PrivateKey[]	key = {(PrivateKey)keystore.getKey(arg[2],keypass)};

    syslog.info("<- getRootElement");
    Element el = null;
    AppDocumentContainer cont = AppUtils.getRootElement(new FileInputStream(arg[0]), "UTF8");
    el = cont.getDraftDocumentElement();
    syslog.info("-> getRootElement");

    ExtInf ext = null;
    if (arg.length == 7) {
      ext = new ExtInf(readExtInfo(arg[6]), false);
    }

    OutputStreamWriter fw = new OutputStreamWriter(new FileOutputStream(arg[1]), "UTF8");

    // Wrapping the signature output in one Document element gives the output file a single root,
    // so it can be parsed again further down.
    fw.write("<Document>");
    syslog.info("<- sign");
    XMLSigner.signDetached(fw, el, key, cert, ext);
    syslog.info("-> sign");
    fw.write("</Document>");
    fw.flush();
    // The writer is closed before the file is reopened, so every buffered character is on disk
    // when it is read back.
    fw.close();

    XMLVerifier ver = new XMLVerifier();
    ver.setTrustStorePassword(arg[3]);
    ver.setTrustStorePath(arg[5]);

    syslog.info("<- getRootElement");
    AppDocumentContainer cont2 = AppUtils.getRootElement(new FileInputStream(arg[1]), "UTF8");
    el = cont2.getDraftDocumentElement();
    syslog.info("-> getRootElement");

    syslog.info("<- verify");
    ver.verify(el);
    syslog.info("-> verify");
    System.out.println("Test complete");
  }
}
