package com.taltavia.appmod;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Category;

/**
 * ObjectCache provides a simple object cache class.
 * If cache is full cache algorithms removes object with the lowest number of use.
 */
public class ObjectCache {
    /* Log init */
    static private Category syslog = Category.getInstance(ObjectCache.class.getName());

    /**
     * One lock guards both tables, so every key has both an object and a use count.
     */
    private Object lock = new Object();
    private int cacheSize;
    private Hashtable keysCount;
    private Hashtable objs;

    /**
     * Conctructs an ObjectCache with size equals cacheSize.
     */
    public ObjectCache(int cacheSize) {
        this.cacheSize = cacheSize;
        keysCount = new Hashtable(cacheSize);
        objs = new Hashtable(cacheSize);
    }

    /**
     * Gets an object from the cache
     * @return An object saved by key <key> or null if there is no object with such key in the cache.
     */
    public Object get(Object key) {
        if (key == null) return null;

        synchronized (lock) {
            Object res = objs.get(key);
            if (res != null) {
                Integer count = (Integer)keysCount.get(key);
                // The count stops at Integer.MAX_VALUE instead of wrapping to a negative value.
                if (count.intValue() != Integer.MAX_VALUE)
                    keysCount.put(key, new Integer(count.intValue() + 1));
                return res;
            } else
                return null;
        }
    }

    /** Puts an object into the cache if it's not in the cache and null
    * is not passed as the parameter.
    * Puts object with key <key> into the cache.
    * If object with such key is already in the cache nothing will be done
    */
    public void put(Object key, Object obj) {
        if (obj == null || key == null) return;
        synchronized (lock) {
            // An existing key keeps its object and its count; a repeated put replaces nothing.
            if (objs.containsKey(key))
                return;

            // A full cache evicts the entry with the fewest uses.
            if (objs.size() == cacheSize) {
                Enumeration keys = keysCount.keys();
                int min = Integer.MAX_VALUE, count;
                Object removeKey = null, nextKey;

                do {
                    count = -1;
                    nextKey = keys.nextElement();
                    count = ((Integer)keysCount.get(nextKey)).intValue();

                    // The strict comparison keeps the first minimum found in Hashtable enumeration
                    // order.
                    if (count < min) {
                        min = count;
                        removeKey = nextKey;
                    }
                } while (keys.hasMoreElements());

                keysCount.remove(removeKey);
                objs.remove(removeKey);
            }
            // New entries start at 0 uses; with counts {a:3, b:0}, putting c evicts b.
            keysCount.put(key, new Integer(0));
            objs.put(key, obj);
            if (syslog.isDebugEnabled()) syslog.debug("put: new cache size=" + objs.size());
        }
    }
}
