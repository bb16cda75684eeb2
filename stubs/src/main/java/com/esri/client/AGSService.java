/*
 * Stand-in for the REST client library's service object: a snapshot of one service entry of the
 * site, as the connector caches it.
 */
package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;

public class AGSService {

  private final JSONObject config;

  public AGSService(JSONObject config) {
    this.config = config;
  }

  /** "folder/name", or "name" in the root folder. */
  public String getServiceName() {
    String folder = config.optString("folder", "/");
    String name = config.optString("name");
    return "/".equals(folder) || folder.isEmpty() ? name : folder + "/" + name;
  }

  public String getType() {
    return config.optString("type");
  }

  public JSONObject getConfigJSON() {
    return config;
  }
}
