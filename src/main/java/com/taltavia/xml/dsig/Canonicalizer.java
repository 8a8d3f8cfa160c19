package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A canonicalization method named by its URI.
 */
public abstract class Canonicalizer {

  /**
   * A CanonicalizerW3C for the WD-xml-c14n-19991115 URI, null for any other.
   */
  public static Canonicalizer getInstance(String uri)
  {
    if (CanonicalizerW3C.URI.equals(uri))
      return new CanonicalizerW3C();
    return null;
  }

  public abstract String getURI();

  public abstract void canonicalize(Infoset infoset, OutputStream out) throws IOException;
}
