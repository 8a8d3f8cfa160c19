/*
 * Stress-tests XML parsing from many threads. main reads two file names and a thread count from
 * the arguments, then starts threads that alternate between the two files. Each thread loops
 * forever: it parses its file once with a builder taken from XMLParserPool and handed back
 * afterwards, then once with a fresh DocumentBuilder. The first exception in any thread prints its
 * trace and ends the whole JVM with status -2.
 */
package com.taltavia.appmod.test;

import com.taltavia.xml.util.XMLParserPool;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

public class XmlParserPoolTest implements Runnable {
  public File file = null;

  public XmlParserPoolTest(String fileName) throws Exception {
    file = new File(fileName);
  }

  public void run() {
    int i = 0;

    try {
      while (true) {
        poolParse(file);
        normalParse(file);
        i++;
        System.out.println("thread " + Thread.currentThread().getName() +
                           " parsed" + i + " times.");
      }
    } catch (Exception e) {
        e.printStackTrace();
      System.out.println("thread " + Thread.currentThread().getName() +
                         " terminated.");
      System.exit(-2);
    }
  }

  public void normalParse(File file) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    DocumentBuilder builder = null;
    
    builder = factory.newDocumentBuilder();
    InputSource src = new InputSource(new FileInputStream(file));
    // The system id is "file:." plus the separator, "dtd" and the separator again, so relative
    // references in the document resolve against a dtd directory under the working directory.
    String systemId = "file:." + File.separator + "dtd" + File.separator;
    src.setSystemId(systemId);
    builder.parse(src);
  }

  public void poolParse(File file) throws Exception {
    DocumentBuilder builder = XMLParserPool.getDocumentBuilder(true, 0L);
    InputSource src = new InputSource(new FileInputStream(file));    
    String systemId = "file:." + File.separator + "dtd" + File.separator;
    src.setSystemId(systemId);
    builder.parse(src);
    XMLParserPool.putDocumentBuilder(builder, 0L);
  }

  public static void main( String[] args ) {
    int i, threadCount;
    Thread th;
    XmlParserPoolTest test;    
    
    try {
      
    // A missing argument or a non-numeric count ends up in the catch below and exits with status
    // -1.
    threadCount = new Integer(args[2]).intValue();

    // each pass starts two threads: one for args[0] and one for args[1]
    for (i = 0 ; i < threadCount ; i++) {
      test = new XmlParserPoolTest(args[0]);
      th = new Thread(test, "test #" + i);
      th.start();
      System.out.println("test # " + i + " started.");

      // The loop index also advances here, so each pass uses two indices; a count of 3 runs passes
      // i=0 and i=2 and starts four threads.
      i++;
      test = new XmlParserPoolTest(args[1]);
      th = new Thread(test, "test #" + i);
      th.start();
      System.out.println("test # " + i + " started.");
    }
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(-1);
    }
  }
}
