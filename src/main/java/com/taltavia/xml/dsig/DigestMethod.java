package com.taltavia.xml.dsig;

import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A digest algorithm named by its xmldsig URI, fed as an OutputStream. close() keeps the state,
 * so a digest can be read after the writer on top of it is closed.
 */
public class DigestMethod extends OutputStream {

  public static final String MD5_URI = "http://www.w3.org/2000/01/xmldsig/md5";

  private String uri;
  private MessageDigest md;

  protected DigestMethod(String uri, MessageDigest md)
  {
    this.uri = uri;
    this.md = md;
  }

  /**
   * A new instance on every call; null for an unknown URI.
   */
  public static DigestMethod getInstance(String uri)
  {
    if (!MD5_URI.equals(uri))
      return null;
    try {
      return new DigestMethod(uri, MessageDigest.getInstance("MD5"));
    } catch (NoSuchAlgorithmException e) {
      return null;
    }
  }

  public String getURI()
  {
    return uri;
  }

  public void reset()
  {
    md.reset();
  }

  /**
   * The digest of everything written since the last reset; the state is then reset.
   */
  public byte[] getDigest()
  {
    return md.digest();
  }

  public void write(int b)
  {
    md.update((byte)b);
  }

  public void write(byte[] b)
  {
    md.update(b);
  }

  public void write(byte[] b, int off, int len)
  {
    md.update(b, off, len);
  }
}
