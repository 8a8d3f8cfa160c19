package com.taltavia.xml.dsig;

/**
 * A signature that cannot be verified: bad structure, unknown algorithm or unusable key.
 */
public class SignatureVerifyException extends Exception {

  public SignatureVerifyException()
  {
  }

  public SignatureVerifyException(String message)
  {
    super(message);
  }
}
