/*
 * Stand-in for the layer-level admin handler of non-SDS feature services: reads and changes one
 * layer (or table) of the service's definition in the site model (see FeatureServiceEngine).
 * svc is the service's site entry as com.esri.sds.core.Initializer.getService gives it; the
 * connection arguments and the format ("json") are accepted as the callers pass them.
 */
package com.esri.client.featureserver;

import org.json.JSONObject;

public class AdminFeatureLayerHandler {

  public JSONObject describeLayer(String tid, String service, int layerId) {
    return FeatureServiceEngine.describeLayer(FeatureServiceEngine.service(service), layerId);
  }

  public JSONObject addToDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String tid, JSONObject svc, Integer layerId, JSONObject delta,
      String f) {
    return FeatureServiceEngine.addToLayer(svc, layerId, delta);
  }

  public JSONObject updateDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String baseUrl, String tid, JSONObject svc, Integer layerId,
      JSONObject delta, String f) {
    return FeatureServiceEngine.updateLayer(svc, layerId, delta);
  }

  public JSONObject deleteFromDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, boolean isPortal, String tid, JSONObject svc, Integer layerId, JSONObject delta,
      String f) {
    return FeatureServiceEngine.deleteFromLayer(svc, layerId, delta);
  }

  /** Removes the layer's features (or only their attachments); always runs synchronously. */
  public JSONObject truncate(String tid, String service, Integer layerId, boolean attachmentOnly, boolean async,
      String f) {
    return FeatureServiceEngine.truncate(FeatureServiceEngine.service(service), layerId, attachmentOnly);
  }
}
