package com.taltavia.xml.sax;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An ErrorHandler that throws every error and fatal error, so that a validating parser
 * rejects an invalid document. Warnings are ignored.
 */
public class RawErrorHandler implements ErrorHandler {
  public void warning(SAXParseException exception)
  throws SAXException {
  }
  public void error(SAXParseException exception)
  throws SAXException {
    throw exception;
  }
  public void fatalError(SAXParseException exception)
  throws SAXException {
    throw exception;
  }
}
