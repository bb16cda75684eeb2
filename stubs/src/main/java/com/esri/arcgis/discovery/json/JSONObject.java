/*
 * Stand-in for the server's own JSON object type: an org.json JSONObject that hands back this
 * type (and JSONArray) for nested values, so that callers may cast and chain them.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;
import java.util.Map;

public class JSONObject extends org.json.JSONObject {

  public JSONObject() {
    super();
  }

  public JSONObject(String source) {
    super(source);
  }

  public JSONObject(Map<?, ?> map) {
    super(map);
  }

  /** Converts a nested org.json value to this package's types. */
  static Object own(Object value) {
    if (value instanceof org.json.JSONObject && !(value instanceof JSONObject)) {
      return new JSONObject(value.toString());
    }
    if (value instanceof org.json.JSONArray && !(value instanceof JSONArray)) {
      return new JSONArray(value.toString());
    }
    return value;
  }

  @Override
  public Object get(String key) {
    super.get(key);
    return opt(key);
  }

  @Override
  public Object opt(String key) {
    Object value = super.opt(key);
    Object wrapped = own(value);
    if (wrapped != value) {
      super.put(key, wrapped);
    }
    return wrapped;
  }

  @Override
  public JSONObject getJSONObject(String key) {
    return (JSONObject) super.getJSONObject(key);
  }

  @Override
  public JSONObject optJSONObject(String key) {
    Object value = opt(key);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  @Override
  public JSONArray getJSONArray(String key) {
    return (JSONArray) super.getJSONArray(key);
  }

  @Override
  public JSONArray optJSONArray(String key) {
    Object value = opt(key);
    return value instanceof JSONArray ? (JSONArray) value : null;
  }

  @Override
  public JSONObject put(String key, Object value) {
    super.put(key, own(value));
    return this;
  }

  @Override
  public JSONObject put(String key, boolean value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject put(String key, double value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject put(String key, float value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject put(String key, int value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject put(String key, long value) {
    super.put(key, value);
    return this;
  }

  @Override
  public JSONObject put(String key, Collection<?> value) {
    super.put(key, new JSONArray(value));
    return this;
  }

  @Override
  public JSONObject put(String key, Map<?, ?> value) {
    super.put(key, new JSONObject(value));
    return this;
  }
}
