package com.taltavia.xml.dsig;

import com.taltavia.xml.dsig.transform.W3CCanonicalizer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Node;

/**
 * One Reference of a SignedInfo and the result of checking it.
 */
class ObjectValidity {

  boolean valid;
  String error;
  int locationType;       // 0: URI, 1: IDREF
  String location;
  String type;
  String digestMethod;    // URI of the DigestMethod
  byte[] digest;          // the DigestValue
  Vector transforms = new Vector();

  ObjectValidity(int locationType, String location, String type)
  {
    this.locationType = locationType;
    this.location = location;
    this.type = type;
  }

  void addTransform(Transform transform)
  {
    transforms.addElement(transform);
  }

  /**
   * Finds the object (an IDREF in objectHash, Id to element; a URI by reading it through buf),
   * applies the transforms, canonicalizes what is still DOM, digests and compares with the
   * DigestValue. The outcome is left in valid and error; nothing is thrown.
   */
  void verify(byte[] buf, Hashtable objectHash)
  {
    valid = false;
    error = null;
    try {
      TransformObject to;
      if (locationType == 1) {
        Node object = objectHash == null ? null : (Node)objectHash.get(location);
        if (object == null) {
          error = "No Object with Id '" + location + "'.";
          return;
        }
        to = new TransformObject(object);
      } else {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        InputStream is = new URL(location).openStream();
        try {
          int i;
          while ((i = is.read(buf)) != -1)
            baos.write(buf, 0, i);
        } finally {
          is.close();
        }
        to = new TransformObject(baos.toByteArray());
      }
      for (int i = 0; i < transforms.size(); i++)
        ((Transform)transforms.elementAt(i)).transform(to);
      if (to.getOctets() == null)
        new W3CCanonicalizer().transform(to);

      DigestMethod dm = DigestMethod.getInstance(digestMethod);
      if (dm == null) {
        error = "Unknown DigestMethod: " + digestMethod;
        return;
      }
      if (digest == null) {
        error = "No DigestValue.";
        return;
      }
      dm.write(to.getOctets());
      valid = MessageDigest.isEqual(digest, dm.getDigest());
      if (!valid)
        error = "The digest does not match.";
    } catch (Exception e) {
      error = e.toString();
    }
  }
}
