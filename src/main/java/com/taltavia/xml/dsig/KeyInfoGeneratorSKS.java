package com.taltavia.xml.dsig;

import com.taltavia.gss.SKSCertificate;

import java.io.IOException;
import java.io.Writer;

/**
 * KeyInfo naming the SKS key; the verifier takes the key from CertificateFactory "SKS".
 */
public class KeyInfoGeneratorSKS extends KeyInfoGenerator {

  private SKSCertificate certificate;

  public KeyInfoGeneratorSKS(SKSCertificate certificate)
  {
    this.certificate = certificate;
  }

  public void write(Writer writer) throws IOException
  {
    writer.write("  <KeyInfo>\n    <KeyName>SKS</KeyName>\n  </KeyInfo>\n");
  }
}
