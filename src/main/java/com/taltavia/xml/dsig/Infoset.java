package com.taltavia.xml.dsig;

import com.taltavia.xml.sax.SAXEventProducer;

import org.w3c.dom.Node;

/**
 * What a Canonicalizer reads: a DOM node, or the events of a SAXEventProducer (a
 * SAXEventRecorder replays its events only once).
 */
public class Infoset {

  Node node;
  SAXEventProducer producer;

  public Infoset(Node node)
  {
    this.node = node;
  }

  public Infoset(SAXEventProducer producer)
  {
    this.producer = producer;
  }
}
