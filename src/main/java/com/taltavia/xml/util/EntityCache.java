package com.taltavia.xml.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class EntityCache {
  public static final int MAXCHUNCK = 5242880;
  private static Map entities = new HashMap();
  
  private byte[] buf;
  
  public EntityCache() {
    buf = new byte[MAXCHUNCK];
  }
  
  /**
   * Returns the entity from the cache, loading it from its location if not cached yet.
   */
  public InputStream getEntity(String systemId) {
    byte[] entity = (byte[])entities.get(systemId);
    if (entity==null) {
      return cacheEntity(systemId);
    } else {
      return new ByteArrayInputStream(entity);
    }
  }
  
  private InputStream cacheEntity(String systemId) {
    try {
      BufferedInputStream stream = null;
      byte[] entity = null;
      int count;
      int i;
      
      // open connection
      stream = new BufferedInputStream(new URL(systemId).openStream());
      
      // fill up buffer
      i = 0; count = 0;
      while ((count<buf.length) && ((i=stream.read(buf,count,buf.length-count))>=0)) {
        count+=i;
      }
      
      // copy into new entity
      entity = new byte[count];
      System.arraycopy(buf,0,entity,0,count);
      
      // only entities that fit completely into the buffer are cached
      if (count!=buf.length) {
        entities.put(systemId,entity);
      
        return new ByteArrayInputStream(entity);
      } else {
        return new SequenceInputStream(new ByteArrayInputStream(entity),stream);
      }
      
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }
  
}
