package com.taltavia.xml.util;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * An EntityResolver that reads entities through an EntityCache. One instance is shared by the
 * pooled parsers, and the cache's table is static, so lookups are serialized on this class.
 */
public class CacheResolver implements EntityResolver {
  private EntityCache cache = new EntityCache();

  /**
   * Returns null when the entity cannot be read, so that the parser opens the systemId itself.
   */
  public InputSource resolveEntity(String publicId, String systemId) {
    InputStream in;
    synchronized (CacheResolver.class) {
      in = cache.getEntity(systemId);
    }
    if (in == null) return null;
    InputSource source = new InputSource(in);
    source.setPublicId(publicId);
    source.setSystemId(systemId);
    return source;
  }
}
