/*
 * Stand-in for the REST client library's connector to the server site: the part of it the client
 * side uses (service entries and their caches, the current version).
 */
package com.esri.client;

import com.esri.arcgis.discovery.json.JSONObject;

public interface AGSConnector {

  double getCurrentVersion();

  /** The service's site entry (name, type, configuredState, ...), cached; null when unknown. */
  JSONObject getServiceConfigJSON(String service, String type);

  /** The service object; with useCache the cached one is reused, otherwise it is read anew. */
  AGSService getService(String service, String type, boolean useCache);

  /** Drops the cached objects of the service (an empty name or type matches every one). */
  void clearServiceCache(String folder, String service, String type);

  /** Drops the cached services that read any of the comma-separated data sources. */
  void clearDatasourceCache(String datasources);
}
