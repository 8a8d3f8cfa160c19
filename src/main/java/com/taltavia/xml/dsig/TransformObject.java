package com.taltavia.xml.dsig;

import org.w3c.dom.Node;

/**
 * The data a Reference points at while transforms are applied: a DOM node until a transform
 * replaces it with octets.
 */
public class TransformObject {

  public static final int OCTETS = 0;
  public static final int DOM = 1;

  private Node node;
  private byte[] octets;

  public TransformObject(Node node)
  {
    this.node = node;
  }

  public TransformObject(byte[] octets)
  {
    this.octets = octets;
  }

  /**
   * OCTETS once the content is bytes, otherwise DOM.
   */
  public int getType()
  {
    return octets != null ? OCTETS : DOM;
  }

  /**
   * Null while the content is still DOM.
   */
  public byte[] getOctets()
  {
    return octets;
  }

  /**
   * Null once the content is bytes.
   */
  public Node getDOM()
  {
    return node;
  }

  public void set(byte[] octets)
  {
    this.octets = octets;
    node = null;
  }
}
