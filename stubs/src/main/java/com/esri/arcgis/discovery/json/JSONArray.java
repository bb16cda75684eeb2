/*
 * Stand-in for the server's own JSON array type: an org.json JSONArray that hands back this
 * package's JSONObject and JSONArray for nested values.
 */
package com.esri.arcgis.discovery.json;

import java.util.Collection;

public class JSONArray extends org.json.JSONArray {

  public JSONArray() {
    super();
  }

  public JSONArray(String source) {
    super(source);
  }

  public JSONArray(Collection<?> collection) {
    super();
    for (Object value : collection) {
      put(value);
    }
  }

  @Override
  public Object opt(int index) {
    Object value = super.opt(index);
    Object wrapped = JSONObject.own(value);
    if (wrapped != value) {
      super.put(index, wrapped);
    }
    return wrapped;
  }

  @Override
  public Object get(int index) {
    super.get(index);
    return opt(index);
  }

  @Override
  public JSONObject getJSONObject(int index) {
    return (JSONObject) super.getJSONObject(index);
  }

  @Override
  public JSONObject optJSONObject(int index) {
    Object value = opt(index);
    return value instanceof JSONObject ? (JSONObject) value : null;
  }

  @Override
  public JSONArray getJSONArray(int index) {
    return (JSONArray) super.getJSONArray(index);
  }

  @Override
  public JSONArray put(Object value) {
    super.put(JSONObject.own(value));
    return this;
  }
}
