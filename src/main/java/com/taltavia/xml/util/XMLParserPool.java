/*
 * Keeps four static pools of DOM DocumentBuilder instances, split by whether they validate and
 * whether the document size is below a configured threshold. getDocumentBuilder takes a pooled
 * builder from the matching pool or creates one through getBuilder, and putDocumentBuilder returns
 * it to a pool chosen from its validating flag and the size given. All pool access goes through
 * one shared lock.
 */
package com.taltavia.xml.util;

import com.taltavia.tools.Cfg;
import com.taltavia.xml.sax.RawErrorHandler;

import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Category;

public class XMLParserPool {
  private static Category syslog =  Category.getInstance(XMLParserPool.class.getName());
  private static long highLimit;
  private static int maxPoolSize;
  private static CacheResolver resolver;
  private static Vector poolVS;
  private static Vector poolS;
  private static Vector poolL;
  private static Vector poolVL;
  private static Object lock;
  
  static {
    // The threshold comes from the lowDocumentSize property; a missing or unparseable value falls
    // back to 10240 bytes.
    try {highLimit = new Long(Cfg.getProperty("lowDocumentSize","10240")).longValue();} catch (Exception e) {highLimit = 10240L;}
    try {maxPoolSize = new Integer(Cfg.getProperty("maxParserPoolSize","10")).intValue();} catch (Exception e) {maxPoolSize = 10;}
    resolver = new CacheResolver();
    
    poolVS = new Vector();
    poolS  = new Vector();
    poolL  = new Vector();
    poolVL = new Vector();
    lock = new Object();
  }
  
  private static DocumentBuilder getBuilder(boolean validate, long size) 
  throws ParserConfigurationException {
    DocumentBuilderFactory factory = null;
    DocumentBuilder builder = null;
    
    factory = DocumentBuilderFactory.newInstance();
    factory.setValidating(validate);
    
    // external entities are not resolved; DOCTYPE declarations remain allowed
    try {
      // Setting a feature a factory does not support throws, and that is ignored so builder
      // creation still proceeds.
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    } catch (Exception e) {
    }
    try {
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (Exception e) {
    }
    try {
      // Catches Throwable rather than Exception, so errors raised by this call are swallowed too.
      factory.setXIncludeAware(false);
    } catch (Throwable e) {
    }
    
    // small documents are parsed without deferred node expansion
    if ((size<highLimit)&&(size!=0L)) {
      // Runs only for a non-zero size under the threshold; with 10240, size 5000 builds the whole
      // tree at once, while size 0 keeps the factory default.
      try {
        factory.setAttribute("http://apache.org/xml/features/dom/defer-node-expansion", new Boolean(false));
      } catch (Exception e) {
      }
    }
    
    builder = factory.newDocumentBuilder();
    // Only validating builders get the RawErrorHandler and the shared CacheResolver;
    // non-validating ones keep the parser defaults.
    if (validate) {
      builder.setErrorHandler(new RawErrorHandler());
      builder.setEntityResolver(resolver);
    }
    
    return builder;
  }
  
  public static DocumentBuilder getDocumentBuilder(boolean validate, long size) 
  throws ParserConfigurationException {
    // Holding the lock makes each emptiness check and removal one step, so two threads cannot take
    // the same pooled builder.
    synchronized(lock) {
      DocumentBuilder docB = null;
      
      // With the default threshold of 10240, size 5000 selects the small pools and size 20000 the
      // large ones; size 0 also counts as small.
      if ((size<highLimit)&&(validate)) {
        if (poolVS.isEmpty()) {
          return getBuilder(validate,size);
        } else {
          // Builders are appended on return and taken from index 0, so the one returned earliest
          // is handed out first.
          docB = (DocumentBuilder)poolVS.elementAt(0);
          poolVS.removeElementAt(0);

        }
        return docB;
      } else {
        if ((size<highLimit)&&(!validate)) {
          if (poolS.isEmpty()) {
            return getBuilder(validate,size);
          } else {
            docB = (DocumentBuilder)poolS.elementAt(0);
            poolS.removeElementAt(0);

          }
          return docB;
        } else {
          if ((size>=highLimit)&&(validate)) {
            if (poolVL.isEmpty()) {
              return getBuilder(validate,size);
            } else {
              docB = (DocumentBuilder)poolVL.elementAt(0);
              poolVL.removeElementAt(0);

            }
            return docB;
          } else {
            if ((size>=highLimit)&&(!validate)) {
              if (poolL.isEmpty()) {
                return getBuilder(validate,size);
              } else {
                docB = (DocumentBuilder)poolL.elementAt(0);
                poolL.removeElementAt(0);
              }
              return docB;
            } else {
              return null;
            }
          }
        }
      }
    }
  }
  
  public static void putDocumentBuilder(DocumentBuilder builder, long size) {
    synchronized(lock) {
      if (builder==null) return;
      // The pool follows the builder's own validating flag and the size passed here, so that size
      // should fall on the same side of the threshold as when the builder was obtained.
      boolean validating = builder.isValidating();
      if ((size<highLimit)&&(validating)) { 
        poolVS.addElement(builder);
      } else {
        if ((size>=highLimit)&&(validating)) {
          poolVL.addElement(builder); 
        } else {
          if ((size<highLimit)&&(!validating)) {
            poolS.addElement(builder);
          } else {
            if ((size>=highLimit)&&(!validating)) {
              poolL.addElement(builder);
            }
          }
        }
      }
    }
  }
  
  /**
   * Logs the current size of each pool between entry and exit markers tagged with the caller's
   * name.
   */
  public static void debug(String caller) {
    syslog.debug(caller+" <-");
    syslog.debug("poolVS.size() = "+poolVS.size());
    syslog.debug("poolS.size() = "+poolS .size());
    syslog.debug("poolVL.size() = "+poolVL.size());
    syslog.debug("poolL.size() = "+poolL .size());
    syslog.debug(caller+" ->");
  }

}
