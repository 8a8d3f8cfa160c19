package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the KeyInfo element that follows SignatureValue, in the default xmldsig namespace.
 */
public abstract class KeyInfoGenerator {

  public abstract void write(Writer writer) throws IOException;
}
