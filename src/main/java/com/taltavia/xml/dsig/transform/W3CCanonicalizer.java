/*
 * Canonicalizes the DOM node of a transform object with a CanonicalizerVisitor and replaces the
 * object's content with the UTF-8 encoded result. The URI is the same as UniW3CCanonicalizer's,
 * and only the output encoding differs. A single visitor is kept per instance and reused on later
 * calls.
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

  public class W3CCanonicalizer
 extends Transform
{

  /**
   * Created lazily and reused. Later calls only swap in the new writer through setWriter.
   */
  CanonicalizerVisitor c11rv;


  public static final String URI =
      "http://www.w3.org/TR/1999/WD-xml-c14n-19991115";


  public W3CCanonicalizer()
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

      Node node = src.getDOM();

      ByteArrayOutputStream  baos = new ByteArrayOutputStream();
      try {
          // Unlike UnicodeLittle, the UTF8 charset writes no byte order mark, so the bytes are
          // used as they are.
          Writer  wr = new OutputStreamWriter(baos, "UTF8");
          if (c11rv == null) {
              c11rv =  new CanonicalizerVisitor(wr);
          }
          else {
              c11rv.setWriter(wr);
          }
          new TreeTraversal(c11rv).traverse(node);
          // Closing flushes the buffered characters into baos, so the output is complete before it
          // is read.
          wr.close();
      }
      catch (Exception  e) {
          e.printStackTrace();
          throw new RuntimeException("Internal Error: "+e);
      }

      src.set(baos.toByteArray());
  }
}
