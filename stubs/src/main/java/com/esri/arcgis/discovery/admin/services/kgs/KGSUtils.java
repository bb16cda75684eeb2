/*
 * Stand-in for the admin API's knowledge graph helpers.
 */
package com.esri.arcgis.discovery.admin.services.kgs;

import com.esri.arcgis.discovery.json.JSONObject;

public class KGSUtils {

  /** The same object as an org.json object; null stays null. */
  public static org.json.JSONObject convertArcgisJSONToJSONObject(JSONObject json) {
    return json == null ? null : new org.json.JSONObject(json.toString());
  }

  private KGSUtils() {
  }
}
