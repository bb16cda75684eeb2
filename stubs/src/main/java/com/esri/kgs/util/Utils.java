/*
 * Stand-in for the knowledge graph engine's helpers, and where its stand-in finds a knowledge
 * graph service of the site model.
 */
package com.esri.kgs.util;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.client.AGSConnector;
import com.esri.client.AGSConnectorFactory;

public class Utils {

  public static final String TYPE = "KnowledgeGraphServer";

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  /** The KnowledgeGraphServer entry of the site ("folder/name" or folder plus name), or null. */
  public static JSONObject knowledgeGraphService(String folder, String service) {
    return SiteManager.getInstance().service(folder, service, TYPE);
  }

  /** The entry's "dataModel" (made empty when missing). */
  public static JSONObject dataModel(JSONObject entry) {
    if (entry.optJSONObject("dataModel") == null) {
      entry.put("dataModel", new JSONObject());
    }
    return entry.getJSONObject("dataModel");
  }

  /** Drops the connector's cached copy of the changed service. */
  public static void changed(JSONObject entry) {
    AGSConnector connector = AGSConnectorFactory.getConnector();
    if (connector != null) {
      connector.clearServiceCache(entry.optString("folder"), entry.getString("name"), TYPE);
    }
  }

  private Utils() {
  }
}
