/*
 * Stand-in for the REST client library's feature service client, working on the FeatureServer
 * entry of the site model named "folder/name" (or "name" at the root).
 */
package com.esri.client.featureserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSResponse;
import com.esri.client.ags.AGSInput;
import com.esri.client.util.ClientUtil;
import com.esri.rf.HttpException;

public class FeatureServiceClient {

  private final String serviceName;

  public FeatureServiceClient(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }

  /** A hash of the service definition; null when the site has no such service. */
  public String getServiceETag() {
    org.json.JSONObject entry = entry();
    return entry == null ? null : FeatureServiceEngine.etag(entry);
  }

  /** The service entry's "sds" flag (false for an unknown service). */
  public boolean isSDSService() {
    org.json.JSONObject entry = entry();
    return entry != null && entry.optBoolean("sds");
  }

  /** The name of the layer or table, or the id as text when there is none. */
  public String getLayerName(long layerId) {
    org.json.JSONObject entry = entry();
    try {
      return entry == null ? Long.toString(layerId) : FeatureServiceEngine.layer(entry, (int) layerId).optString("name");
    } catch (IllegalArgumentException e) {
      return Long.toString(layerId);
    }
  }

  /**
   * Runs a layer operation: resource "layers/<id>", operation "deleteFeatures" with parameters
   * "where" and/or "objectIds" (comma-separated or a JSON array); answers the delete results.
   */
  public AGSResponse handleRequest(String resource, String operation, JSONObject params, AGSInput input) {
    int layerId;
    try {
      layerId = Integer.parseInt(resource.replaceFirst("^/?layers/", "").replaceAll("/$", ""));
    } catch (NumberFormatException | NullPointerException e) {
      throw new HttpException(400, "Invalid resource '" + resource + "'");
    }
    if (!"deleteFeatures".equals(operation)) {
      throw new HttpException(400, "Invalid operation '" + operation + "' on layer " + layerId);
    }
    String where = params.optString("where", null);
    Set<Long> objectIds = objectIds(params.opt("objectIds"));
    if (ClientUtil.isEmptyString(where) && objectIds == null) {
      throw new HttpException(400, "'where' or 'objectIds' is required");
    }
    try {
      org.json.JSONObject result = FeatureServiceEngine.deleteFeatures(FeatureServiceEngine.service(serviceName),
          layerId, ClientUtil.isEmptyString(where) ? null : where, objectIds);
      return AGSResponse.newInstance(result.toString().getBytes(StandardCharsets.UTF_8), null);
    } catch (IllegalArgumentException e) {
      throw new HttpException(400, e.getMessage());
    }
  }

  private org.json.JSONObject entry() {
    return serviceName == null ? null : SiteManager.getInstance().service(null, serviceName, "FeatureServer");
  }

  private static Set<Long> objectIds(Object value) {
    if (value == null || value == org.json.JSONObject.NULL || value.toString().isBlank()) {
      return null;
    }
    Set<Long> ids = new LinkedHashSet<>();
    if (value instanceof JSONArray) {
      for (Object id : (JSONArray) value) {
        ids.add(Long.valueOf(id.toString().trim()));
      }
      return ids;
    }
    for (String id : value.toString().replaceAll("[\\[\\]]", "").split(",")) {
      try {
        ids.add(Long.valueOf(id.trim()));
      } catch (NumberFormatException e) {
        throw new HttpException(400, "Invalid objectIds '" + value + "'");
      }
    }
    return ids;
  }
}
