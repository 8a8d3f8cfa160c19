package com.taltavia.appmod;

/**
 * Thrown when a requested object is not found.
 */

public class ObjectNotFoundException extends Exception {
  public ObjectNotFoundException() {
    super();
  }
  public ObjectNotFoundException(String msg) {
    super(msg);
  }
}
