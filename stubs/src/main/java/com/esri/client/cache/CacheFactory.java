/*
 * Stand-in for the REST client library's cache holder: the one cache of the application, set by
 * the context listener.
 */
package com.esri.client.cache;

public class CacheFactory {

  private static volatile Cache cache;

  public static void setCache(Cache c) {
    cache = c;
  }

  /** The cache, or null before the listener sets one. */
  public static Cache getCache() {
    return cache;
  }

  private CacheFactory() {
  }
}
