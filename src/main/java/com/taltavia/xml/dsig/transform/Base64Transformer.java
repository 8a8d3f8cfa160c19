/*
 * Decodes Base64 text held as octets and replaces the transform object's content with the decoded
 * bytes. It accepts only OCTETS objects and reports null for both type and charset.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Base64;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

import java.io.UnsupportedEncodingException;

public class Base64Transformer extends Transform {


	  public static final String URI =
	      "http://www.w3.org/2000/01/xmldsig/base64";


	  public Base64Transformer()
	  {
	  }


	  public String getURI()
	  {
	      return URI;
	 }

	  public String getType() { return null; }
	  public String getCharset() { return null; }
	  public void transform(TransformObject src)
	      throws TransformException
	  {
	      // Accepts only OCTETS objects, whose content is read with getOctets.
	      if (src.getType() != TransformObject.OCTETS)  {
	     throw new TransformException("Wrong TransformObject type.");
	 }
	      try {
	          // ISO-8859-1 maps each byte to the char of the same value, so any byte sequence
	          // becomes a String without loss before it is decoded.
	          src.set(Base64.decode(new String(src.getOctets(), "8859_1")));
	      } catch (UnsupportedEncodingException  uee) {
	          throw new TransformException
	         ("Runtime Error: This JVM has no 8859_1 converter.");
	     }
	 }
	}
