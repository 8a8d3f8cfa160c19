/*
 * Maps the three xmldsig signature URIs to JCA algorithm names and wraps a new
 * java.security.Signature for the one that matches. Callers must first call initSign or
 * initVerify, then update with the signed bytes, then sign or verify, in the order
 * java.security.Signature requires; the wrapper adds no checks of its own.
 */
package com.taltavia.xml.dsig;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

import org.apache.log4j.Category;

/**
 * A signature algorithm named by its xmldsig URI, over java.security.Signature.
 */
public class SignatureMethod {

  /**
   * Only getInstance logs, and only when a known URI has no provider.
   */
  private static Category syslog = Category.getInstance(SignatureMethod.class.getName());

  public static final String RSA_SHA1_URI = "http://www.w3.org/2000/01/xmldsig/rsa-sha1";
  public static final String SKS_URI = "http://www.w3.org/2000/01/xmldsig/sks";
  public static final String GOST_URI =
      "http://www.w3.org/2000/01/xmldsig/GOST_R34.11-94withGOST_R34.10-94";

  private String uri;
  private Signature signature;

  protected SignatureMethod(String uri, Signature signature)
  {
    this.uri = uri;
    this.signature = signature;
  }

  /**
   * A new instance for a known URI; null for an unknown one, or when no installed provider has
   * the algorithm (SKS needs com.taltavia.gss.Ftc, GOST a GOST provider).
   */
  public static SignatureMethod getInstance(String uri)
  {
    String algorithm = null;
    if (RSA_SHA1_URI.equals(uri))
      algorithm = "SHA1withRSA";
    else if (SKS_URI.equals(uri))
      algorithm = "MD5withSKS";
    else if (GOST_URI.equals(uri))
      algorithm = "GOST3411withGOST3410";
    // A null here means none of the three URIs matched, and that case is not logged.
    if (algorithm == null)
      return null;
    try {
      // Each call creates a new Signature object, so two instances never share signing state.
      return new SignatureMethod(uri, Signature.getInstance(algorithm));
    } catch (NoSuchAlgorithmException e) {
      syslog.error("getInstance:" + e);
      return null;
    }
  }

  public String getURI()
  {
    return uri;
  }

  public void initSign(PrivateKey key) throws InvalidKeyException
  {
    signature.initSign(key);
  }

  public void initVerify(PublicKey key) throws InvalidKeyException
  {
    signature.initVerify(key);
  }

  public void update(byte[] data) throws SignatureException
  {
    // May be called repeatedly; the data accumulates until sign or verify.
    signature.update(data);
  }

  public byte[] sign() throws SignatureException
  {
    return signature.sign();
  }

  public boolean verify(byte[] signatureValue) throws SignatureException
  {
    return signature.verify(signatureValue);
  }
}
