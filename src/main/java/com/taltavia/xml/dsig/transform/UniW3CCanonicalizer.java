/*
 * Canonicalizes the DOM node of a transform object by walking it with a CanonicalizerVisitor. The
 * result is encoded as UTF-16 little-endian, and the object's content is replaced with those
 * bytes. The visitor is kept in a field and reused on later calls, with only its writer replaced.
 */
package com.taltavia.xml.dsig.transform;

import com.taltavia.dom.util.CanonicalizerVisitor;
import com.taltavia.dom.util.TreeTraversal;
import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.w3c.dom.Node;

public class UniW3CCanonicalizer extends
Transform {

/**
 * Created on the first transform and pointed at a new writer on each later call, so its state is
 * shared by all calls on this instance.
 */
CanonicalizerVisitor c11rv;

public static final String URI =
 "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";

 public UniW3CCanonicalizer() {}
 public String getURI() { return URI; }
 public String getType() { return null; }
 public String getCharset() { return null; }
 public void transform(TransformObject src)
     throws TransformException
 {
     Node node = src.getDOM();

     ByteArrayOutputStream baos = new ByteArrayOutputStream();
     try {
         // The UnicodeLittle charset writes a two-byte byte order mark before the little-endian
         // data, which is why the first two bytes are skipped later.
         Writer wr = new OutputStreamWriter(baos,"UnicodeLittle");
         if (c11rv == null) {
             c11rv =  new CanonicalizerVisitor(wr);
         }
         else {
             c11rv.setWriter(wr);
         }
         new TreeTraversal(c11rv).traverse(node);
         // Closing the writer flushes the encoded characters into baos, which must happen before
         // its bytes are read.
         wr.close();
     }
     catch (Exception e) {
         e.printStackTrace();
         // Any failure during encoding or traversal is reported as an unchecked RuntimeException,
         // not as a TransformException.
         throw new RuntimeException("Internal Error: "+e);
     }
     // drop the two-byte byte order mark
     byte[] raw = baos.toByteArray();
     byte[] data = new byte[(raw.length - 2)];
     System.arraycopy(raw,2,data,0,data.length);
     src.set(data);
 }
}
