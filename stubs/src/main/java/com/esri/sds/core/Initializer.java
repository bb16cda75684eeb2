/*
 * Stand-in for the spatial data server engine's service registry: a feature service is its
 * FeatureServer entry of the site model.
 */
package com.esri.sds.core;

import org.json.JSONObject;

import com.esri.client.featureserver.FeatureServiceEngine;

public class Initializer {

  /** The site entry of the feature service "folder/name"; throws when there is none. */
  public static JSONObject getService(String tid, String service) {
    return FeatureServiceEngine.service(service);
  }

  private Initializer() {
  }
}
