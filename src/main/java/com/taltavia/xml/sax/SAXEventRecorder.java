/*
 * Records namespace-aware SAX callbacks as typed event objects in a queue and later replays them,
 * in the same order, to an NSDocumentHandler. Each add method wraps its arguments in a small Event
 * class tagged with a type constant. throwEvents switches on that tag, casts back to the concrete
 * class and calls the matching handler method. The queue is the shared state: reset clears it, and
 * a completed replay empties it as well. start replays to the handler stored by
 * setDocumentHandler.
 */
package com.taltavia.xml.sax;

import java.io.IOException;
import java.util.Vector;

import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * An SAXEventProducer that enqueues all received events then replays it on demand.
 */

public class SAXEventRecorder implements SAXEventProducer {
  /**
   * Each concrete event class returns exactly one of these constants, and throwEvents relies on
   * that pairing to choose both the cast and the handler call.
   */
  interface Event {
    public int T_LOCATOR = 0;
    public int T_START_DOCUMENT = 1;
    public int T_END_DOCUMENT = 2;
    public int T_START_ELEMENT = 3;
    public int T_END_ELEMENT = 4;
    public int T_CHARACTERS = 5;
    public int T_IGNORABLE_WHITESPACE = 6;
    public int T_PROCESSING_INSTRUCTION = 7;

    public int getType();
  }

  static class EventSD implements Event {
    public int getType() { return T_START_DOCUMENT; }
  }

  static class EventED implements Event {
    public int getType() { return T_END_DOCUMENT; }
  }
  
  static class EventL implements Event {
    Locator loc;
    EventL(Locator locator) { 
      // The SAX LocatorImpl copy constructor copies the public id, system id, line and column as
      // they are now, so the replayed locator reports the position at record time rather than
      // following the parser's live locator.
      this.loc = new LocatorImpl(locator); 
    }
    public int getType() { return T_LOCATOR; }
  }
  
  static class EventSE implements Event {
    String namespace;
    String prefix;
    String localPart;
    String qname;
    NSAttributeList atts;
    EventSE(String namespace, String prefix, String localPart, String qname, NSAttributeList atts) {
      this.namespace = namespace;
      this.prefix = prefix;
      this.localPart = localPart;
      this.qname = qname;
      // The attributes are wrapped in a NamespaceAdapter.NSAttributeListImpl built from the
      // incoming list, and replay hands that wrapper to the handler.
      this.atts = new NamespaceAdapter.NSAttributeListImpl(atts);
    }
    public int getType() { return T_START_ELEMENT; }
  }
  
  static class EventEE implements Event {
    String namespace;
    String prefix;
    String localPart;
    String qname;
    EventEE(String namespace, String prefix, String localPart, String qname) {
      this.namespace = namespace;
      this.prefix = prefix;
      this.localPart = localPart;
      this.qname = qname;
    }
    public int getType() { return T_END_ELEMENT; }
  }
  
  static class EventC implements Event {
    char[] data;
    EventC(char[] ch, int start, int length) {
      data = new char[length];
      // Only the slice from start for length chars is kept, in a fresh array, so later changes to
      // the caller's buffer do not alter the recorded text; e.g. start 10, length 5 stores 5
      // chars, replayed as offset 0, length 5.
      System.arraycopy(ch,start,data,0,length);
    }
    public int getType() { return T_CHARACTERS; }
  }
  
  static class EventIW implements Event {
    char[] data;
    EventIW(char[] ch, int start, int length) {
      data = new char[length];
      System.arraycopy(ch,start,data,0,length);
    }
    public int getType() { return T_IGNORABLE_WHITESPACE; }
  }
  
  static class EventPI implements Event {
    String target;
    String data;
    EventPI(String target, String data) {
      this.target = target;
      this.data = data;
    }
    public int getType() { return T_PROCESSING_INSTRUCTION; }
  }
  
  /**
   * Holds Event objects in arrival order, which is also the replay order.
   */
  Vector events = new Vector();
  NSDocumentHandler handler;
  
  public void reset() {
    events.removeAllElements();
  }
  
  public void addSetDocumentLocator(Locator locator) {
    events.addElement(new EventL(locator));
  }
    
  public void addStartDocument() {
    events.addElement(new EventSD());
  }
  
  public void addEndDocument() {
    events.addElement(new EventED());
  }
  
  public void addStartElement(String namespace, String prefix, String localPart, String qname , NSAttributeList atts) {
    events.addElement(new EventSE(namespace, prefix, localPart, qname, atts));
  }

  public void addEndElement(String namespace, String prefix, String localPart, String qname) {
    events.addElement(new EventEE(namespace, prefix, localPart, qname));
  }
    
  public void addCharacters(char[] ch, int start, int length) {
    events.addElement(new EventC(ch,start,length));
  }
    
  public void addIgnorableWhitespace(char[] ch, int start, int length) {
    events.addElement(new EventIW(ch,start,length));
  }
  
  public void addProcessingInstruction(String target, String data) {
    events.addElement(new EventPI(target,data));
  }
  
  public void throwEvents( NSDocumentHandler handler )
  throws SAXException {
    // Uses the handler passed in, not the field, so events can be replayed to any handler.
    for (int i=0; i<events.size(); i++) {
      Event ev = (Event)events.elementAt(i);
      switch(ev.getType()) {
        case Event.T_LOCATOR : {
          EventL evl = (EventL)ev;
          handler.setDocumentLocator(evl.loc);
        } continue;
      
        case Event.T_START_DOCUMENT : {
          handler.startDocument();
        } continue;

        case Event.T_END_DOCUMENT : {
          handler.endDocument();
        } continue;

        case Event.T_START_ELEMENT : {
          EventSE evse = (EventSE)ev;
          handler.startElement(evse.namespace, evse.prefix, evse.localPart, evse.qname, evse.atts);
        } continue;

        case Event.T_END_ELEMENT : {
          EventEE evee = (EventEE)ev;
          handler.endElement(evee.namespace, evee.prefix, evee.localPart, evee.qname);
        } continue;

        case Event.T_CHARACTERS : {
          EventC evc = (EventC)ev;
          handler.characters(evc.data,0,evc.data.length);
        } continue;

        case Event.T_IGNORABLE_WHITESPACE : {
          EventIW eviw = (EventIW)ev;
          handler.ignorableWhitespace(eviw.data,0,eviw.data.length);
        } continue;

        case Event.T_PROCESSING_INSTRUCTION : {
          EventPI evpi = (EventPI)ev;
          handler.processingInstruction(evpi.target, evpi.data);
        } continue;

        // Reached only for a type tag outside the eight constants.
        default : throw new RuntimeException("Internal Error.");
      }
    }
    // Cleared only after every event has been dispatched; if a handler call throws, the loop exits
    // and the whole queue stays, including events already delivered.
    events.removeAllElements();
  } 
  
  public void setDocumentHandler(NSDocumentHandler handler) {
    this.handler = handler;
  }
  
  public void start() throws SAXException, IOException {
    // The handler field must be set through setDocumentHandler first, because replay calls its
    // methods for each recorded event.
    throwEvents(handler);
  }
}
