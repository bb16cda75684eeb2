/*
 * Stand-in for the REST client library's static helpers: the pass-through cache, service name
 * splitting, version stamping and user name handling.
 */
package com.esri.client.util;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnector;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;

public class ClientUtil {

  private static volatile Logger logger = Logger.getLogger("com.esri.client");

  /** The keys under which passThruCache stored values. */
  private static final Set<String> passThruKeys = ConcurrentHashMap.newKeySet();

  public static void setLogger(Logger l) {
    if (l != null) {
      logger = l;
    }
  }

  /** The logger the client stand-ins write to. */
  public static Logger logger() {
    return logger;
  }

  /**
   * The value cached under key; on a miss (or with no cache set) the callable computes it, and a
   * non-null result is stored.
   */
  @SuppressWarnings("unchecked")
  public static <T> T passThruCache(String key, Callable<T> callable) {
    Cache cache = CacheFactory.getCache();
    if (cache != null && key != null) {
      Object cached = cache.get(key);
      if (cached != null) {
        return (T) cached;
      }
    }
    T value;
    try {
      value = callable.call();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    }
    if (cache != null && key != null) {
      cache.put(key, value);
      passThruKeys.add(key);
    }
    return value;
  }

  /** Drops every value passThruCache stored, so that each is computed again when next asked for. */
  public static void clearPassThruCache() {
    Cache cache = CacheFactory.getCache();
    for (String key : passThruKeys) {
      passThruKeys.remove(key);
      if (cache != null) {
        cache.clear(key);
      }
    }
  }

  public static boolean isEmptyString(String s) {
    return s == null || s.trim().isEmpty();
  }

  /** "folder/name" gives {"folder", "name"}; "name" gives {null, "name"}. */
  public static String[] splitServiceName(String serviceName) {
    if (serviceName == null) {
      return new String[] {null, null};
    }
    int slash = serviceName.lastIndexOf('/');
    if (slash < 0) {
      return new String[] {null, serviceName};
    }
    return new String[] {serviceName.substring(0, slash), serviceName.substring(slash + 1)};
  }

  /** Sets "currentVersion" to the connector's current version. */
  public static void updateCurrentVersion(JSONObject json) {
    AGSConnector connector = AGSConnectorFactory.getConnector();
    if (json != null && connector != null) {
      json.put("currentVersion", connector.getCurrentVersion());
    }
  }

  /** Sets "currentVersion" on every object of the array. */
  public static void updateCurrentVersion(JSONArray array) {
    if (array == null) {
      return;
    }
    for (int i = 0; i < array.length(); i++) {
      JSONObject item = array.optJSONObject(i);
      if (item != null) {
        updateCurrentVersion(item);
      }
    }
  }

  /**
   * The user name without its organization id: an org id is appended as "@org", so "jo@org1"
   * gives "jo" (the text before the last "@"). Names without "@" are returned as they are.
   */
  public static String getLoggedInUsername(String username) {
    if (username == null) {
      return null;
    }
    int at = username.lastIndexOf('@');
    return at > 0 ? username.substring(0, at) : username;
  }

  /** "folder/name" gives "name" (the part after the last "/"); "name" gives "name". */
  public static String getTrueServiceName(String serviceName) {
    return splitServiceName(serviceName)[1];
  }

  private ClientUtil() {
  }
}
