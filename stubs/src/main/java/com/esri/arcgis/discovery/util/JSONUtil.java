/*
 * Stand-in for the site's JSON helpers.
 */
package com.esri.arcgis.discovery.util;

import java.util.LinkedHashMap;
import java.util.Map;

import com.esri.arcgis.discovery.json.JSONObject;

public class JSONUtil {

  /** The object's keys with their values as text, or null for null. */
  public static Map<String, String> toMap(JSONObject json) {
    if (json == null) {
      return null;
    }
    Map<String, String> map = new LinkedHashMap<>();
    for (String key : json.keySet()) {
      map.put(key, String.valueOf(json.get(key)));
    }
    return map;
  }

  /**
   * The first object's keys, then the second's, a key of the second replacing the first's
   * value; either may be null (both null: null).
   */
  public static JSONObject mergeJsonOrdered(JSONObject first, JSONObject second) {
    if (first == null && second == null) {
      return null;
    }
    JSONObject merged = new JSONObject();
    for (JSONObject json : new JSONObject[] {first, second}) {
      if (json != null) {
        for (String key : json.keySet()) {
          merged.put(key, json.get(key));
        }
      }
    }
    return merged;
  }
}
