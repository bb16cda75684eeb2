/*
 * Stand-in for the spatial data server's layer-level admin resource: reads and changes one layer
 * (or table) of an SDS feature service's definition through the same engine as the non-SDS path.
 * Connection arguments and the format ("json") are accepted as passed; every call runs
 * synchronously.
 */
package com.esri.sds.core;

import org.json.JSONObject;

import com.esri.client.featureserver.FeatureServiceEngine;

public class AdminFeatureLayerResource {

  public JSONObject describeLayer(String tid, String service, int layerId) {
    return FeatureServiceEngine.describeLayer(AdminFeatureServiceResource.sdsService(service), layerId);
  }

  public JSONObject addToDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String baseUrl, boolean async, String tid, String service,
      Integer layerId, JSONObject delta, String f) {
    return FeatureServiceEngine.addToLayer(AdminFeatureServiceResource.sdsService(service), layerId, delta);
  }

  public JSONObject updateDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String baseUrl, boolean async, String tid, String service,
      Integer layerId, JSONObject delta, String f) {
    return FeatureServiceEngine.updateLayer(AdminFeatureServiceResource.sdsService(service), layerId, delta);
  }

  public JSONObject deleteFromDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String baseUrl, boolean async, String tid, String service,
      Integer layerId, JSONObject delta, String f) {
    return FeatureServiceEngine.deleteFromLayer(AdminFeatureServiceResource.sdsService(service), layerId, delta);
  }

  /** Removes the layer's features (or only their attachments), logging them for change tracking. */
  public JSONObject truncate(String tid, String service, String baseUrl, Integer layerId, boolean attachmentOnly,
      boolean async, String f) {
    return FeatureServiceEngine.truncate(AdminFeatureServiceResource.sdsService(service), layerId, attachmentOnly);
  }
}
