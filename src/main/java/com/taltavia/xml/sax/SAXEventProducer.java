package com.taltavia.xml.sax;

import java.io.IOException;
import org.xml.sax.SAXException;

/** Something that sends namespace-aware SAX events to a handler when started. */
public interface SAXEventProducer {
  public void setDocumentHandler(NSDocumentHandler handler);
  public void start() throws SAXException, IOException;
}
