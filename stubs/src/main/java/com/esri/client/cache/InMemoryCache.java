/*
 * Stand-in for the REST client library's memory cache: a least-recently-used map that holds at
 * most maxEntries entries.
 */
package com.esri.client.cache;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class InMemoryCache implements Cache {

  private static final Pattern EXTENSION_KEY = Pattern.compile("^[a-z]+server:.*", Pattern.DOTALL);

  private final Map<String, Object> entries;

  public InMemoryCache(final int maxEntries) {
    entries = new LinkedHashMap<String, Object>(16, 0.75f, true) {
      @Override
      protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
        return size() > maxEntries;
      }
    };
  }

  @Override
  public synchronized Object get(String key) {
    return key == null ? null : entries.get(key);
  }

  @Override
  public synchronized void put(String key, Object value) {
    if (key != null && value != null) {
      entries.put(key, value);
    }
  }

  @Override
  public synchronized void clear(String key) {
    if (key != null) {
      entries.remove(key);
    }
  }

  @Override
  public synchronized void clearAll() {
    entries.clear();
  }

  @Override
  public synchronized void clearAllWith(String text) {
    if (text != null) {
      entries.keySet().removeIf(k -> k.contains(text));
    }
  }

  @Override
  public synchronized void clearExtnsCache() {
    entries.keySet().removeIf(k -> EXTENSION_KEY.matcher(k).matches());
  }
}
