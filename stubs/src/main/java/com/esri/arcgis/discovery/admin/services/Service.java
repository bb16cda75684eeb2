/*
 * Stand-in for a service of the site as its JSON: name, type, folder, configuredState,
 * properties and whatever else the site keeps for it.
 */
package com.esri.arcgis.discovery.admin.services;

import com.esri.arcgis.discovery.json.JSONObject;

public class Service {

  private final JSONObject json;

  /** The two flags of the original constructor change nothing here. */
  public Service(JSONObject json, boolean validate, boolean isNew) {
    this.json = new JSONObject(json.toString());
  }

  /** A copy of the service's JSON (the flag changes nothing here). */
  public JSONObject toJSON(boolean full) {
    return new JSONObject(json.toString());
  }

  public String getName() {
    return json.optString("name");
  }

  public void setName(String name) {
    json.put("name", name);
  }

  public String getType() {
    return json.optString("type");
  }

  public void setType(String type) {
    json.put("type", type);
  }

  /** The service's "properties" object, or null. */
  public JSONObject getJsonProperties() {
    return json.optJSONObject("properties");
  }
}
