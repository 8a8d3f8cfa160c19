/*
 * Prints SAX warnings, errors and fatal errors to standard error with a severity prefix, counting
 * only errors and fatal errors, so callers can read getErrorCount after a parse and clear it with
 * resetErrorCount.
 */
package com.taltavia.xml.sax;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class StandardErrorHandler implements ErrorHandler {
  int errorCounter = 0;

  public void resetErrorCount() { errorCounter=0; }
  public int getErrorCount() { return errorCounter; }
  
  public void warning(SAXParseException exception)
  throws SAXException {
    System.err.println("WARNING: "+exception.getMessage());
  }
  public void error(SAXParseException exception)
  throws SAXException {
    System.err.println("ERROR: "+exception.getMessage());
    errorCounter++;
  }
  public void fatalError(SAXParseException exception)
  throws SAXException {
    System.err.println("Fatal Error: "+exception.getMessage());
    errorCounter++;
  }
}
