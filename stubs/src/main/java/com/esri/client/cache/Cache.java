/*
 * Stand-in for the REST client library's in-process cache: string keys, any values.
 */
package com.esri.client.cache;

public interface Cache {

  Object get(String key);

  /** Stores the value; a null key or value is ignored. */
  void put(String key, Object value);

  void clear(String key);

  void clearAll();

  /** Removes every entry whose key contains the given text. */
  void clearAllWith(String text);

  /**
   * Removes the entries of server extensions: keys that start with a lower-case server type and a
   * colon, e.g. "featureserver:Roads" or "naserver:Hosted/Routes".
   */
  void clearExtnsCache();
}
