/*
 * Deflates one file into another with the zlib format, or inflates it back, copying through a
 * buffer of 4096 bytes. Both methods are static, and the constructor is package-private.
 */
package com.taltavia.xml.dsig.transform;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class Zlib {

  Zlib() {}

  public static void zip (String fName, String zipName) throws IOException
  {
  byte[] buf = new byte[4096];
  int i = 0;
  FileInputStream fis = new FileInputStream(fName);
  FileOutputStream  fos = new  FileOutputStream(zipName);
  DeflaterOutputStream dos = new DeflaterOutputStream(fos);
  // read returns -1 only at end of file, so every chunk, including a short final one, is
  // compressed.
  while ((i = fis.read(buf, 0, buf.length)) != -1)
      dos.write(buf,0,i);
  // finish writes the remaining compressed data and the zlib trailer. Without them, unzip could
  // not inflate the output to the end.
  dos.finish();
  dos.close();
  }

  public static void unzip (String zipName, String fName) throws IOException
  {
  int i = 0;
  byte[] buf = new byte[4096];
  FileInputStream fis = new FileInputStream(zipName);
  FileOutputStream  fos = new  FileOutputStream(fName);
  InflaterInputStream iis = new InflaterInputStream(fis);
  while ((i = iis.read(buf, 0, buf.length)) != -1)
  fos.write(buf,0,i);
  // Only the output file is flushed and closed here.
  fos.flush();
  fos.close();
  }
}
