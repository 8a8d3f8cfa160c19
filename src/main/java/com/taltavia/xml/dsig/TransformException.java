package com.taltavia.xml.dsig;

/**
 * A transform that cannot be applied to its object.
 */
public class TransformException extends Exception {

  public TransformException(String message)
  {
    super(message);
  }
}
