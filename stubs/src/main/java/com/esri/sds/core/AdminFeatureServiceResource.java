/*
 * Stand-in for the spatial data server's service-level admin resource: reads and changes the
 * definition of an SDS feature service (site entry with "sds": true) through the same engine as
 * the non-SDS path, and cleans up its change tracking. Connection arguments (GP URL, referer,
 * tokens, keys, user, privileges, base URL) are accepted as passed; every call runs synchronously.
 */
package com.esri.sds.core;

import org.json.JSONObject;

import com.esri.client.featureserver.FeatureServiceEngine;

public class AdminFeatureServiceResource {

  public JSONObject describe(String tid, String service) {
    return FeatureServiceEngine.describe(sdsService(service));
  }

  public JSONObject addToDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String privileges, String baseUrl, boolean async,
      String tid, String service, JSONObject delta) {
    return FeatureServiceEngine.addToDefinition(sdsService(service), delta);
  }

  public JSONObject updateDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String baseUrl, boolean async, String tid,
      String service, JSONObject delta) {
    return FeatureServiceEngine.updateDefinition(sdsService(service), delta);
  }

  public JSONObject deleteFromDefinition(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String baseUrl, boolean async, String tid,
      String service, JSONObject delta) {
    return FeatureServiceEngine.deleteFromDefinition(sdsService(service), delta);
  }

  public JSONObject generateMapServiceDefinition(String tid, String service) {
    return FeatureServiceEngine.generateMapServiceDefinition(sdsService(service));
  }

  /**
   * Removes change-tracking records (see FeatureServiceEngine.cleanupChangeTracking); layers,
   * retentionPeriod, retentionPeriodUnits, minServerGen may be null; replicas are not kept by the
   * stand-in, so replicaId selects nothing more.
   */
  public JSONObject cleanupChangeTracking(String gpUrl, String referer, String token, String sharingServerTokenKey,
      String webGISServerTrustKey, String user, boolean isPortal, String privileges, String baseUrl, boolean async,
      String tid, String service, String layers, Long retentionPeriod, String retentionPeriodUnits,
      Long minServerGen, Integer replicaId) {
    return FeatureServiceEngine.cleanupChangeTracking(sdsService(service), layers, retentionPeriod,
        retentionPeriodUnits, minServerGen);
  }

  /** The site entry of an SDS feature service; throws for others. */
  static JSONObject sdsService(String service) {
    JSONObject entry = FeatureServiceEngine.service(service);
    if (!entry.optBoolean("sds")) {
      throw new IllegalArgumentException("Feature service '" + service + "' is not an SDS service");
    }
    return entry;
  }
}
