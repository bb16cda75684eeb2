/*
 * Part of the feature service stand-in: the one engine behind both service paths (the SDS
 * resources and the ServiceHandlers of non-SDS services). It reads and changes the "definition"
 * of a FeatureServer entry of the site model: layers and tables (each with its "features"), and,
 * for SDS services, a per-layer "changeTracking" log of deleted features. Every change drops the
 * connector's cached copy of the service.
 */
package com.esri.client.featureserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.client.AGSConnector;
import com.esri.client.AGSConnectorFactory;
import com.esri.client.app.featureserver.FeatureServerMetricCollector;
import com.esri.client.util.ClientUtil;

public final class FeatureServiceEngine {

  /** Request parameters that may come along with a bare delta and are not part of it. */
  private static final Set<String> CONTROL_KEYS = new HashSet<>(Arrays.asList("f", "token", "async", "callback"));
  private static final String[] LISTS = {"layers", "tables"};

  /** The FeatureServer entry of the site named "folder/name" (or "name"); throws when unknown. */
  public static JSONObject service(String serviceName) {
    JSONObject entry = SiteManager.getInstance().service(null, serviceName, "FeatureServer");
    if (entry == null) {
      throw new IllegalArgumentException("Feature service '" + serviceName + "' not found");
    }
    return entry;
  }

  /** The definition without feature data. */
  public static JSONObject describe(JSONObject entry) {
    synchronized (site()) {
      JSONObject copy = new JSONObject(definition(entry).toString());
      for (String list : LISTS) {
        JSONArray items = copy.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
          strip(items.getJSONObject(i));
        }
      }
      return copy;
    }
  }

  public static JSONObject describeLayer(JSONObject entry, int layerId) {
    synchronized (site()) {
      return strip(new JSONObject(layer(entry, layerId).toString()));
    }
  }

  /** Adds the delta's layers and tables; a missing id gets the next free one. */
  public static JSONObject addToDefinition(JSONObject entry, JSONObject delta) {
    synchronized (site()) {
      JSONObject def = definition(entry);
      Set<Integer> ids = ids(def);
      int next = ids.stream().mapToInt(Integer::intValue).max().orElse(-1) + 1;
      JSONObject result = new JSONObject().put("success", true);
      List<Object[]> adds = new ArrayList<>();
      for (String list : LISTS) {
        JSONArray items = delta.optJSONArray(list);
        JSONArray added = new JSONArray();
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject item = new JSONObject(items.getJSONObject(i).toString());
          if (!item.has("id")) {
            item.put("id", next++);
          } else if (!ids.add(item.getInt("id"))) {
            throw new IllegalArgumentException("Layer id " + item.getInt("id") + " already exists");
          }
          if (ClientUtil.isEmptyString(item.optString("name"))) {
            throw new IllegalArgumentException("A layer or table to add needs a name");
          }
          if (!item.has("features")) {
            item.put("features", new JSONArray());
          }
          adds.add(new Object[] {list, item});
          added.put(new JSONObject().put("id", item.getInt("id")).put("name", item.getString("name")));
        }
        result.put(list, added);
      }
      if (adds.isEmpty()) {
        throw new IllegalArgumentException("The definition to add holds no layers or tables");
      }
      for (Object[] add : adds) {
        list(def, (String) add[0]).put(add[1]);
      }
      changed(entry);
      return result;
    }
  }

  /** Merges the delta's top-level keys into the definition, and its layers/tables by id. */
  public static JSONObject updateDefinition(JSONObject entry, JSONObject delta) {
    synchronized (site()) {
      JSONObject def = definition(entry);
      Set<String> keys = keys(delta);
      if (keys.isEmpty()) {
        throw new IllegalArgumentException("The definition update is empty");
      }
      for (String list : LISTS) {
        JSONArray items = delta.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
          layer(entry, items.getJSONObject(i).getInt("id"));
        }
      }
      for (String key : keys) {
        if (Arrays.asList(LISTS).contains(key) && delta.optJSONArray(key) != null) {
          JSONArray items = delta.getJSONArray(key);
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject layer = layer(entry, item.getInt("id"));
            for (String k : item.keySet()) {
              if (!k.equals("id") && !k.equals("features")) {
                layer.put(k, item.get(k));
              }
            }
          }
        } else {
          def.put(key, delta.get(key));
        }
      }
      changed(entry);
      return new JSONObject().put("success", true);
    }
  }

  /** Removes the layers and tables the delta names by id ({"id": n} or n). */
  public static JSONObject deleteFromDefinition(JSONObject entry, JSONObject delta) {
    synchronized (site()) {
      Set<Integer> remove = new LinkedHashSet<>();
      for (String list : LISTS) {
        JSONArray items = delta.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject item = items.optJSONObject(i);
          int id = item != null ? item.getInt("id") : items.getInt(i);
          layer(entry, id);
          remove.add(id);
        }
      }
      if (remove.isEmpty()) {
        throw new IllegalArgumentException("The definition to delete names no layers or tables");
      }
      JSONObject def = definition(entry);
      for (String list : LISTS) {
        JSONArray items = list(def, list);
        for (int i = items.length() - 1; i >= 0; i--) {
          if (remove.contains(items.getJSONObject(i).getInt("id"))) {
            items.remove(i);
          }
        }
      }
      changed(entry);
      return new JSONObject().put("success", true).put("deleted", new JSONArray(remove));
    }
  }

  /** Appends the delta's arrays (fields, indexes, ...) to the layer and sets its new keys. */
  public static JSONObject addToLayer(JSONObject entry, int layerId, JSONObject delta) {
    synchronized (site()) {
      JSONObject layer = layer(entry, layerId);
      Set<String> keys = layerKeys(delta, layerId);
      for (String key : keys) {
        JSONArray items = delta.optJSONArray(key);
        if (items == null && layer.has(key)) {
          throw new IllegalArgumentException("Layer " + layerId + " already has '" + key + "'");
        }
        for (int i = 0; items != null && i < items.length(); i++) {
          String name = itemName(items.get(i));
          if (name != null && indexOfName(layer.optJSONArray(key), name) >= 0) {
            throw new IllegalArgumentException("'" + name + "' already exists in " + key + " of layer " + layerId);
          }
        }
      }
      for (String key : keys) {
        JSONArray items = delta.optJSONArray(key);
        if (items == null) {
          layer.put(key, delta.get(key));
        } else {
          JSONArray target = list(layer, key);
          items.forEach(target::put);
        }
      }
      changed(entry);
      return new JSONObject().put("success", true);
    }
  }

  /** Merges the delta into the layer: named array items by name, other keys replaced. */
  public static JSONObject updateLayer(JSONObject entry, int layerId, JSONObject delta) {
    synchronized (site()) {
      JSONObject layer = layer(entry, layerId);
      Set<String> keys = layerKeys(delta, layerId);
      for (String key : keys) {
        JSONArray items = delta.optJSONArray(key);
        for (int i = 0; items != null && namedItems(items) && i < items.length(); i++) {
          String name = itemName(items.get(i));
          if (indexOfName(layer.optJSONArray(key), name) < 0) {
            throw new IllegalArgumentException("'" + name + "' not found in " + key + " of layer " + layerId);
          }
        }
      }
      for (String key : keys) {
        JSONArray items = delta.optJSONArray(key);
        if (items != null && namedItems(items)) {
          JSONArray target = layer.getJSONArray(key);
          for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject existing = target.getJSONObject(indexOfName(target, item.getString("name")));
            item.keySet().forEach(k -> existing.put(k, item.get(k)));
          }
        } else {
          layer.put(key, delta.get(key));
        }
      }
      changed(entry);
      return new JSONObject().put("success", true);
    }
  }

  /** Removes from the layer's arrays the items the delta names ({"name": x} or x). */
  public static JSONObject deleteFromLayer(JSONObject entry, int layerId, JSONObject delta) {
    synchronized (site()) {
      JSONObject layer = layer(entry, layerId);
      Set<String> keys = layerKeys(delta, layerId);
      for (String key : keys) {
        JSONArray items = delta.optJSONArray(key);
        if (items == null) {
          throw new IllegalArgumentException("deleteFromDefinition on a layer takes arrays of named items, e.g. fields");
        }
        for (int i = 0; i < items.length(); i++) {
          String name = itemName(items.get(i));
          if (name == null || indexOfName(layer.optJSONArray(key), name) < 0) {
            throw new IllegalArgumentException("'" + name + "' not found in " + key + " of layer " + layerId);
          }
        }
      }
      for (String key : keys) {
        JSONArray items = delta.getJSONArray(key);
        for (int i = 0; i < items.length(); i++) {
          JSONArray target = layer.getJSONArray(key);
          target.remove(indexOfName(target, itemName(items.get(i))));
        }
      }
      changed(entry);
      return new JSONObject().put("success", true);
    }
  }

  /** A map service definition drawing the feature service's layers and tables. */
  public static JSONObject generateMapServiceDefinition(JSONObject entry) {
    synchronized (site()) {
      JSONObject def = definition(entry);
      JSONObject map = new JSONObject();
      map.put("name", entry.getString("name"));
      map.put("type", "MapServer");
      map.put("serviceDescription", def.optString("serviceDescription"));
      map.put("capabilities", "Map,Query,Data");
      for (String list : LISTS) {
        JSONArray out = new JSONArray();
        JSONArray items = def.optJSONArray(list);
        for (int i = 0; items != null && i < items.length(); i++) {
          JSONObject item = items.getJSONObject(i);
          JSONObject layer = new JSONObject().put("id", item.getInt("id")).put("name", item.optString("name"));
          if (list.equals("layers")) {
            layer.put("type", item.optString("type", "Feature Layer"));
            layer.put("geometryType", item.optString("geometryType"));
            layer.put("defaultVisibility", true);
          }
          layer.put("fields", item.optJSONArray("fields") == null ? new JSONArray() : item.getJSONArray("fields"));
          out.put(layer);
        }
        map.put(list, out);
      }
      return map;
    }
  }

  /** Removes every feature of the layer (or, with attachmentOnly, every attachment). */
  public static JSONObject truncate(JSONObject entry, int layerId, boolean attachmentOnly) {
    synchronized (site()) {
      JSONObject layer = layer(entry, layerId);
      JSONArray features = list(layer, "features");
      int count = 0;
      if (attachmentOnly) {
        for (int i = 0; i < features.length(); i++) {
          JSONArray attachments = features.getJSONObject(i).optJSONArray("attachments");
          count += attachments == null ? 0 : attachments.length();
          features.getJSONObject(i).remove("attachments");
        }
      } else {
        for (int i = 0; i < features.length(); i++) {
          track(entry, layer, features.getJSONObject(i));
        }
        count = features.length();
        layer.put("features", new JSONArray());
      }
      edited(entry, count);
      return new JSONObject().put("success", true).put("deletedCount", count);
    }
  }

  /**
   * Deletes the layer's features that match both the where clause and the object ids (either
   * may be null, not both); answers {"deleteResults": [{"objectId", "success"[, "error"]}]}.
   */
  public static JSONObject deleteFeatures(JSONObject entry, int layerId, String where, Set<Long> objectIds) {
    synchronized (site()) {
      JSONObject layer = layer(entry, layerId);
      String oidField = oidField(layer);
      Predicate<JSONObject> condition = where == null ? a -> true : WhereClause.parse(where, fieldNames(layer));
      JSONArray features = list(layer, "features");
      JSONArray results = new JSONArray();
      Set<Long> found = new HashSet<>();
      for (int i = features.length() - 1; i >= 0; i--) {
        JSONObject feature = features.getJSONObject(i);
        JSONObject attributes = feature.optJSONObject("attributes");
        attributes = attributes == null ? new JSONObject() : attributes;
        long oid = attributes.optLong(oidField, -1);
        if ((objectIds == null || objectIds.contains(oid)) && condition.test(attributes)) {
          features.remove(i);
          track(entry, layer, feature);
          found.add(oid);
          results.put(new JSONObject().put("objectId", oid).put("success", true));
        }
      }
      for (Long oid : objectIds == null ? new HashSet<Long>() : objectIds) {
        if (!found.contains(oid)) {
          results.put(new JSONObject().put("objectId", oid).put("success", false)
              .put("error", new JSONObject().put("code", 1018).put("description", "Object is missing.")));
        }
      }
      edited(entry, found.size());
      return new JSONObject().put("deleteResults", results);
    }
  }

  /**
   * Removes change-tracking records of the listed layers (comma-separated ids or a JSON array;
   * null means all) older than the retention period or the server generation; with neither,
   * every record goes. Answers per layer the number removed.
   */
  public static JSONObject cleanupChangeTracking(JSONObject entry, String layers, Long retentionPeriod,
      String retentionPeriodUnits, Long minServerGen) {
    synchronized (site()) {
      long cutoff = Long.MAX_VALUE;
      if (retentionPeriod != null || minServerGen != null) {
        cutoff = minServerGen == null ? Long.MIN_VALUE : minServerGen;
        if (retentionPeriod != null) {
          cutoff = Math.max(cutoff, System.currentTimeMillis() - retentionPeriod * unitMillis(retentionPeriodUnits));
        }
      }
      List<Integer> ids = new ArrayList<>();
      if (ClientUtil.isEmptyString(layers)) {
        ids.addAll(ids(definition(entry)));
      } else {
        for (String id : layers.replaceAll("[\\[\\]\\s]", "").split(",")) {
          ids.add(Integer.valueOf(id));
        }
      }
      JSONArray out = new JSONArray();
      for (int id : ids) {
        JSONArray log = list(layer(entry, id), "changeTracking");
        int removed = 0;
        for (int i = log.length() - 1; i >= 0; i--) {
          if (log.getJSONObject(i).getLong("serverGen") < cutoff) {
            log.remove(i);
            removed++;
          }
        }
        out.put(new JSONObject().put("id", id).put("removedRecords", removed));
      }
      return new JSONObject().put("success", true).put("layers", out);
    }
  }

  /** A SHA-1 hash (hex) of the described definition. */
  public static String etag(JSONObject entry) {
    try {
      byte[] hash = MessageDigest.getInstance("SHA-1").digest(describe(entry).toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte b : hash) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The layer or table with the id; throws when there is none. */
  public static JSONObject layer(JSONObject entry, int layerId) {
    JSONObject def = definition(entry);
    for (String list : LISTS) {
      JSONArray items = def.optJSONArray(list);
      for (int i = 0; items != null && i < items.length(); i++) {
        if (items.getJSONObject(i).optInt("id", -1) == layerId) {
          return items.getJSONObject(i);
        }
      }
    }
    throw new IllegalArgumentException("Layer " + layerId + " not found in " + entry.optString("name"));
  }

  private static JSONObject site() {
    return SiteManager.getInstance().site();
  }

  private static JSONObject definition(JSONObject entry) {
    if (entry.optJSONObject("definition") == null) {
      entry.put("definition", new JSONObject());
    }
    return entry.getJSONObject("definition");
  }

  private static JSONArray list(JSONObject holder, String key) {
    if (holder.optJSONArray(key) == null) {
      holder.put(key, new JSONArray());
    }
    return holder.getJSONArray(key);
  }

  private static JSONObject strip(JSONObject layer) {
    layer.remove("features");
    layer.remove("changeTracking");
    return layer;
  }

  private static Set<Integer> ids(JSONObject def) {
    Set<Integer> ids = new LinkedHashSet<>();
    for (String list : LISTS) {
      JSONArray items = def.optJSONArray(list);
      for (int i = 0; items != null && i < items.length(); i++) {
        ids.add(items.getJSONObject(i).getInt("id"));
      }
    }
    return ids;
  }

  private static Set<String> keys(JSONObject delta) {
    Set<String> keys = new LinkedHashSet<>(delta.keySet());
    keys.removeAll(CONTROL_KEYS);
    return keys;
  }

  private static Set<String> layerKeys(JSONObject delta, int layerId) {
    Set<String> keys = keys(delta);
    keys.remove("id");
    keys.remove("features");
    if (keys.isEmpty()) {
      throw new IllegalArgumentException("The definition change for layer " + layerId + " is empty");
    }
    return keys;
  }

  private static boolean namedItems(JSONArray items) {
    for (int i = 0; i < items.length(); i++) {
      if (items.optJSONObject(i) == null || !items.getJSONObject(i).has("name")) {
        return false;
      }
    }
    return items.length() > 0;
  }

  private static String itemName(Object item) {
    if (item instanceof JSONObject) {
      return ((JSONObject) item).optString("name", null);
    }
    return item instanceof String ? (String) item : null;
  }

  private static int indexOfName(JSONArray items, String name) {
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONObject item = items.optJSONObject(i);
      if (item != null && item.optString("name").equalsIgnoreCase(name)) {
        return i;
      }
    }
    return -1;
  }

  private static String oidField(JSONObject layer) {
    JSONArray fields = layer.optJSONArray("fields");
    for (int i = 0; fields != null && i < fields.length(); i++) {
      if ("esriFieldTypeOID".equals(fields.getJSONObject(i).optString("type"))) {
        return fields.getJSONObject(i).getString("name");
      }
    }
    return layer.optString("objectIdField", "OBJECTID");
  }

  private static Set<String> fieldNames(JSONObject layer) {
    Set<String> names = new HashSet<>();
    JSONArray fields = layer.optJSONArray("fields");
    for (int i = 0; fields != null && i < fields.length(); i++) {
      names.add(fields.getJSONObject(i).optString("name").toLowerCase());
    }
    return names;
  }

  /** SDS services log deleted features for change tracking. */
  private static void track(JSONObject entry, JSONObject layer, JSONObject feature) {
    if (entry.optBoolean("sds")) {
      JSONObject attributes = feature.optJSONObject("attributes");
      list(layer, "changeTracking").put(new JSONObject().put("operation", "delete")
          .put("objectId", attributes == null ? -1 : attributes.optLong(oidField(layer), -1))
          .put("serverGen", System.currentTimeMillis()));
    }
  }

  private static long unitMillis(String units) {
    String u = units == null ? "days" : units.toLowerCase();
    if (u.contains("second")) {
      return 1000L;
    }
    if (u.contains("minute")) {
      return 60_000L;
    }
    if (u.contains("hour")) {
      return 3_600_000L;
    }
    return 86_400_000L;
  }

  private static void edited(JSONObject entry, long count) {
    FeatureServerMetricCollector.record(name(entry), count);
    changed(entry);
  }

  private static String name(JSONObject entry) {
    String folder = entry.optString("folder", "/");
    return "/".equals(folder) || folder.isEmpty() ? entry.getString("name") : folder + "/" + entry.getString("name");
  }

  private static void changed(JSONObject entry) {
    AGSConnector connector = AGSConnectorFactory.getConnector();
    if (connector != null) {
      connector.clearServiceCache(entry.optString("folder"), entry.getString("name"), "FeatureServer");
    }
  }

  private FeatureServiceEngine() {
  }
}
