package com.taltavia.xml.dsig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One step of a Reference's Transforms: it changes a TransformObject in place.
 */
public abstract class Transform {

  public abstract String getURI();

  public abstract String getType();

  public abstract String getCharset();

  public abstract void transform(TransformObject src) throws TransformException;

  /**
   * Gives &lt;Transform Algorithm="getURI()"/&gt; made by factory.
   */
  public Element createTransformElement(Document factory)
  {
    Element transform = factory.createElement("Transform");
    transform.setAttribute("Algorithm", getURI());
    return transform;
  }
}
