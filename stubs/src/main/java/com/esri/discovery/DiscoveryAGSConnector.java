/*
 * Stand-in for the connector between the REST application and its server site. It reads the
 * in-memory site model and caches service objects (snapshots of service entries) in the client
 * cache, keyed by RUtil.getServiceCacheKey; it remembers which data sources (layer table names)
 * each cached service reads, so that a data source can be cleared.
 */
package com.esri.discovery;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSConnector;
import com.esri.client.AGSService;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.client.featureserver.FeatureServerService;
import com.esri.client.util.ClientUtil;
import com.esri.rf.util.RUtil;

public class DiscoveryAGSConnector implements AGSConnector {

  private record Cached(String folder, String name, String type, Set<String> datasources) {
  }

  private final DiscoveryConnectorProperties properties;
  private final AdminClient adminClient;
  private final Map<String, Cached> cached = new ConcurrentHashMap<>();

  public DiscoveryAGSConnector(DiscoveryConnectorProperties properties, AdminClient adminClient) {
    this.properties = properties;
    this.adminClient = adminClient;
  }

  public AdminClient getAdminClient() {
    return adminClient;
  }

  @Override
  public double getCurrentVersion() {
    return properties.getCurrentVersion();
  }

  public String getCurrentFullVersion() {
    return properties.getCurrentFullVersion();
  }

  /** site.customServerObjectTypes. */
  public List<String> getCustomServerObjectTypes() {
    List<String> types = new ArrayList<>();
    JSONArray list = SiteManager.getInstance().site().optJSONArray("customServerObjectTypes");
    for (int i = 0; list != null && i < list.length(); i++) {
      types.add(list.getString(i));
    }
    return types;
  }

  @Override
  public JSONObject getServiceConfigJSON(String service, String type) {
    AGSService s = lookup(service, type, true);
    return s == null ? null : s.getConfigJSON();
  }

  @Override
  public AGSService getService(String service, String type, boolean useCache) {
    AGSService s = lookup(service, type, useCache);
    if (s == null) {
      throw new DiscoveryException("Service '" + service + "' of type " + type + " not found");
    }
    return s;
  }

  @Override
  public void clearServiceCache(String folder, String service, String type) {
    String[] split = ClientUtil.splitServiceName(service);
    if (split[0] != null) {
      folder = split[0];
    }
    String f = rootToNull(folder);
    for (Map.Entry<String, Cached> e : cached.entrySet()) {
      Cached c = e.getValue();
      boolean folderMatches = f == null ? c.folder() == null : f.equalsIgnoreCase(c.folder());
      if (folderMatches && (ClientUtil.isEmptyString(split[1]) || split[1].equalsIgnoreCase(c.name()))
          && (ClientUtil.isEmptyString(type) || type.equalsIgnoreCase(c.type()))) {
        drop(e.getKey(), c);
      }
    }
  }

  @Override
  public void clearDatasourceCache(String datasources) {
    Set<String> names = new HashSet<>();
    for (String ds : String.valueOf(datasources).split(",")) {
      names.add(ds.trim().toLowerCase());
    }
    for (Map.Entry<String, Cached> e : cached.entrySet()) {
      if (e.getValue().datasources().stream().anyMatch(names::contains)) {
        drop(e.getKey(), e.getValue());
      }
    }
  }

  private void drop(String key, Cached c) {
    cached.remove(key);
    Cache cache = CacheFactory.getCache();
    if (cache != null) {
      cache.clear(key);
      cache.clear(RUtil.getCacheKey(c.folder(), c.name(), c.type()));
    }
  }

  private AGSService lookup(String service, String type, boolean useCache) {
    SiteManager site = SiteManager.getInstance();
    JSONObject snapshot;
    synchronized (site.site()) {
      org.json.JSONObject entry = site.service(null, service, ClientUtil.isEmptyString(type) ? null : type);
      if (entry == null) {
        return null;
      }
      snapshot = new JSONObject(entry.toString());
    }
    String folder = rootToNull(snapshot.optString("folder"));
    String name = snapshot.getString("name");
    String canonicalType = snapshot.getString("type");
    String key = RUtil.getServiceCacheKey(folder, name, canonicalType);
    Cache cache = CacheFactory.getCache();
    if (useCache && cache != null && key != null && cache.get(key) instanceof AGSService) {
      return (AGSService) cache.get(key);
    }
    AGSService s = "FeatureServer".equals(canonicalType) ? new FeatureServerService(snapshot) : new AGSService(snapshot);
    if (cache != null && key != null) {
      cache.put(key, s);
      cached.put(key, new Cached(folder, name, canonicalType, datasources(snapshot)));
    }
    return s;
  }

  /** The table names of the service's layers and tables. */
  private static Set<String> datasources(JSONObject entry) {
    Set<String> names = new HashSet<>();
    JSONObject definition = entry.optJSONObject("definition");
    for (String list : new String[] {"layers", "tables"}) {
      JSONArray items = definition == null ? null : definition.optJSONArray(list);
      for (int i = 0; items != null && i < items.length(); i++) {
        org.json.JSONObject info = items.getJSONObject(i).optJSONObject("adminLayerInfo");
        if (info != null && info.has("tableName")) {
          names.add(info.getString("tableName").toLowerCase());
        }
      }
    }
    return names;
  }

  private static String rootToNull(String folder) {
    return folder == null || folder.isEmpty() || "/".equals(folder) ? null : folder;
  }
}
