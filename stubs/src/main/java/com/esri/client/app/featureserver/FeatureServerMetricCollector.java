/*
 * Stand-in for the REST client library's feature edit statistics: the number of features edited
 * per feature service since the last reset.
 */
package com.esri.client.app.featureserver;

import java.util.Map;
import java.util.TreeMap;

import com.esri.arcgis.discovery.json.JSONObject;

public class FeatureServerMetricCollector {

  private static final Map<String, Long> EDITS = new TreeMap<>();

  /** Adds count edited features to the service ("folder/name", or "name" at the root). */
  public static synchronized void record(String serviceName, long count) {
    EDITS.merge(serviceName, count, Long::sum);
  }

  /** {"featureServiceEdits": {"<folder/name>": <edited features>, ...}}. */
  public static synchronized JSONObject toJSON() {
    JSONObject edits = new JSONObject();
    EDITS.forEach(edits::put);
    return new JSONObject().put("featureServiceEdits", edits);
  }

  public static synchronized void resetFeatureServiceEditMap() {
    EDITS.clear();
  }

  private FeatureServerMetricCollector() {
  }
}
