/*
 * Writes the signer's X.509 certificate as the KeyInfo element that follows SignatureValue: write
 * takes the certificate's DER encoding, Base64-encodes it and wraps it in fixed, indented X509Data
 * and X509Certificate tags.
 */
package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * KeyInfo carrying the signer's X.509 certificate in Base64.
 */
public class KeyInfoGeneratorX509 extends KeyInfoGenerator {

  private X509Certificate certificate;

  public KeyInfoGeneratorX509(X509Certificate certificate)
  {
    this.certificate = certificate;
  }

  public void write(Writer writer) throws IOException
  {
    byte[] der;
    try {
      der = certificate.getEncoded();
    } catch (CertificateEncodingException e) {
      // An encoding failure is rethrown as IOException so that write keeps the base class's
      // signature.
      throw new IOException("KeyInfoGeneratorX509:" + e);
    }
    writer.write("  <KeyInfo>\n    <X509Data>\n      <X509Certificate>\n        ");
    writer.write(Base64.encode(der));
    writer.write("\n      </X509Certificate>\n    </X509Data>\n  </KeyInfo>\n");
  }
}
