package com.ibm.xml.parsers;

/**
 * Stand-in for IBM's XML4J SAX parser, which no registry serves: Xerces' SAX
 * parser does the work.
 */
public class SAXParser extends org.apache.xerces.parsers.SAXParser
{
}
