/*
 * Stand-in for the service-level admin handler of non-SDS feature services: reads and changes
 * the service's definition in the site model (see FeatureServiceEngine). The connection
 * arguments (GP URL, referer, tokens, keys, user, portal flag, tenant id) are accepted as the
 * callers pass them; the stand-in site needs none of them.
 */
package com.esri.client.featureserver;

import org.json.JSONObject;

public class AdminFeatureServiceHandler {

  public JSONObject describe(String tid, String service) {
    return FeatureServiceEngine.describe(FeatureServiceEngine.service(service));
  }

  public JSONObject addToDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String tid, String service, JSONObject delta) {
    return FeatureServiceEngine.addToDefinition(FeatureServiceEngine.service(service), delta);
  }

  public JSONObject updateDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String tid, String service, JSONObject delta) {
    return FeatureServiceEngine.updateDefinition(FeatureServiceEngine.service(service), delta);
  }

  public JSONObject deleteFromDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String tid, String service, JSONObject delta) {
    return FeatureServiceEngine.deleteFromDefinition(FeatureServiceEngine.service(service), delta);
  }

  public JSONObject generateMapServiceDefinition(String tid, String service) {
    return FeatureServiceEngine.generateMapServiceDefinition(FeatureServiceEngine.service(service));
  }
}
