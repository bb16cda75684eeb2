/*
 * Stand-in for the site's system properties (WebContextURL, bandWidthTracking, ...) as JSON.
 */
package com.esri.arcgis.discovery.admin.system;

import com.esri.arcgis.discovery.json.JSONObject;

public class SystemProperties extends JSONObject {

  public SystemProperties(String json) {
    super(json);
  }
}
