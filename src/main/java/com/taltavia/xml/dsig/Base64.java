package com.taltavia.xml.dsig;

import java.io.IOException;
import java.io.Writer;

/**
 * Base64 of RFC 2045 without line breaks: encoding gives one unbroken line, decoding skips
 * whitespace (as DigestValue and SignatureValue text is indented).
 */
public class Base64 {

  public static String encode(byte[] data)
  {
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  public static void encode(byte[] data, int off, int len, Writer writer)
      throws IOException
  {
    byte[] part = new byte[len];
    System.arraycopy(data, off, part, 0, len);
    writer.write(encode(part));
  }

  /**
   * Whitespace anywhere in the text is skipped. Other characters outside the alphabet throw
   * IllegalArgumentException.
   */
  public static byte[] decode(String text)
  {
    StringBuffer buf = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char ch = text.charAt(i);
      if (!Character.isWhitespace(ch))
        buf.append(ch);
    }
    return java.util.Base64.getDecoder().decode(buf.toString());
  }
}
