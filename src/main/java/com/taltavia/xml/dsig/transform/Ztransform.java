package com.taltavia.xml.dsig.transform;

import com.taltavia.xml.dsig.Transform;
import com.taltavia.xml.dsig.TransformException;
import com.taltavia.xml.dsig.TransformObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.DeflaterOutputStream;

/**
 * Преобразование, сжимающее октетные данные алгоритмом zlib.
 */
public class Ztransform extends Transform {

  /**
   * Строковое представление Uri.
   */
  public static final String URI =
      "http://www.ftc.ru/xmldsig#zlib";

  /**
   * Получение значения атрибутов URI.
   * @return URI
   */
  public String getURI()
  {
    return URI;
  }

  /**
   * Заглушка.
   * @return null
   */
  public String getType() {
    return null;
  }

  /**
   * Заглушка.
   * @return null
   */
  public String getCharset() {
    return null;
  }

  /**
   * Реализация преобразования.
   * @param src TransformObject
   * @throws TransformException
   */
  public void transform(TransformObject src) throws TransformException {
    // Accepts only OCTETS objects, whose content is read with getOctets.
    if (src.getType() != TransformObject.OCTETS) {
      throw new TransformException("Ztransform::transform:Wrong TransformObject type.");
    }
    try {
      byte[] buf = src.getOctets();
      byte [] dbuf = new byte[4096];
      int i = 0;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteArrayInputStream bais = new ByteArrayInputStream(buf);
      DeflaterOutputStream dos = new DeflaterOutputStream(baos);
      // Copies the data in 4096-byte chunks. Empty input still yields a complete zlib stream made
      // of header and trailer.
      while ((i = bais.read(dbuf, 0, dbuf.length)) != -1)
      dos.write(dbuf, 0, i);
      // Without finish, the buffered compressed tail and the trailer would be missing from baos.
      dos.finish();
      dos.close();
      src.set(baos.toByteArray());
    }
    catch (Exception e) {
      // Any failure, including I/O from the streams, surfaces as a TransformException carrying the
      // original message.
      throw new TransformException("ZTransform : exception :" + e);
    }
  }
}
