/*
 * Stand-in for the knowledge graph engine's admin resource over the services of one folder. It
 * reads and changes a KnowledgeGraphServer entry of the site model: its "definition" and its
 * "dataModel" (adminProperties, entityTypes and relationshipTypes with their adminProperties).
 * Changes are refused to a caller who may not change the service (PortalUserInfo.mayChangeService).
 */
package com.esri.kgs.core.rest.resources;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.client.util.ClientUtil;
import com.esri.kgs.core.exception.KnowledgeServiceException;
import com.esri.kgs.util.Utils;

public class RestKnowledgeAdminServicesResource {

  private static final Set<String> CONTROL_KEYS = Set.of("f", "token", "callback", "async");

  private final PortalUserInfo user;
  private final String folder;

  /** Throws when the folder (null, "" or "/" for the root) holds no service. */
  public RestKnowledgeAdminServicesResource(PortalUserInfo user, String folder) throws KnowledgeServiceException {
    this.user = user;
    this.folder = folder == null || folder.isEmpty() || "/".equals(folder) ? "/" : folder;
    JSONArray services = SiteManager.getInstance().site().getJSONArray("services");
    for (int i = 0; i < services.length(); i++) {
      if (services.getJSONObject(i).optString("folder").equalsIgnoreCase(this.folder)) {
        return;
      }
    }
    throw new KnowledgeServiceException("Folder '" + folder + "' does not exist");
  }

  /** The definition, with the data model under "dataModel". */
  public JSONObject describe(String tid, String service) throws KnowledgeServiceException {
    synchronized (site()) {
      JSONObject entry = service(service);
      JSONObject result = new JSONObject(entry.optJSONObject("definition") == null ? "{}" : entry.getJSONObject("definition").toString());
      return result.put("dataModel", new JSONObject(Utils.dataModel(entry).toString()));
    }
  }

  /** Merges the properties into the data model's adminProperties. */
  public JSONObject updateDataModelAdminProperties(String tid, String service, JSONObject properties)
      throws KnowledgeServiceException {
    synchronized (site()) {
      JSONObject entry = serviceToChange(service);
      JSONObject merged = merge(holder(Utils.dataModel(entry), "adminProperties"), properties, "data model admin properties");
      changed(entry, "data model admin properties");
      return new JSONObject().put("success", true).put("adminProperties", new JSONObject(merged.toString()));
    }
  }

  /** Merges the properties into the adminProperties of the entity or relationship type. */
  public JSONObject updateNamedTypeAdminProperties(String tid, String service, String namedType, JSONObject properties)
      throws KnowledgeServiceException {
    synchronized (site()) {
      JSONObject entry = serviceToChange(service);
      JSONObject type = namedType(Utils.dataModel(entry), namedType);
      if (type == null) {
        throw new KnowledgeServiceException("Named type '" + namedType + "' not found in the data model of " + service);
      }
      JSONObject merged = merge(holder(type, "adminProperties"), properties, "admin properties of " + namedType);
      changed(entry, "admin properties of " + namedType);
      return new JSONObject().put("success", true).put("name", type.optString("name"))
          .put("adminProperties", new JSONObject(merged.toString()));
    }
  }

  /** Merges the delta into the service definition; the name stays. */
  public JSONObject updateDefinition(String tid, String service, JSONObject delta) throws KnowledgeServiceException {
    synchronized (site()) {
      JSONObject entry = serviceToChange(service);
      JSONObject def = holder(entry, "definition");
      JSONObject changes = delta == null ? null : new JSONObject(delta.toString());
      if (changes != null) {
        changes.remove("name");
      }
      merge(def, changes, "definition");
      changed(entry, "definition");
      return new JSONObject().put("success", true);
    }
  }

  /** Merges the delta into the definition's "features" (the service's feature settings). */
  public JSONObject updateFeature(String tid, String service, JSONObject delta) throws KnowledgeServiceException {
    synchronized (site()) {
      JSONObject entry = serviceToChange(service);
      JSONObject features = merge(holder(holder(entry, "definition"), "features"), delta, "features");
      changed(entry, "features");
      return new JSONObject().put("success", true).put("features", new JSONObject(features.toString()));
    }
  }

  /** The entry of a service the caller changes. */
  private JSONObject serviceToChange(String service) throws KnowledgeServiceException {
    if (!user.mayChangeService()) {
      throw new KnowledgeServiceException("User '" + user.getUserName() + "' may not change the service " + service);
    }
    return service(service);
  }

  private JSONObject service(String service) throws KnowledgeServiceException {
    JSONObject entry = Utils.knowledgeGraphService(folder, service);
    if (entry == null) {
      throw new KnowledgeServiceException("Knowledge graph service '" + service + "' not found in folder " + folder);
    }
    return entry;
  }

  private static JSONObject namedType(JSONObject dataModel, String name) {
    for (String list : new String[] {"entityTypes", "relationshipTypes"}) {
      JSONArray types = dataModel.optJSONArray(list);
      for (int i = 0; types != null && i < types.length(); i++) {
        if (types.getJSONObject(i).optString("name").equalsIgnoreCase(name)) {
          return types.getJSONObject(i);
        }
      }
    }
    return null;
  }

  private static JSONObject holder(JSONObject parent, String key) {
    if (parent.optJSONObject(key) == null) {
      parent.put(key, new JSONObject());
    }
    return parent.getJSONObject(key);
  }

  /** Puts the changes' keys (request controls f, token, callback, async left out) into target. */
  private static JSONObject merge(JSONObject target, JSONObject changes, String what) throws KnowledgeServiceException {
    Set<String> keys = changes == null ? new HashSet<>() : new HashSet<>(changes.keySet());
    keys.removeAll(CONTROL_KEYS);
    if (keys.isEmpty()) {
      throw new KnowledgeServiceException("No changes given for the " + what);
    }
    for (String key : keys) {
      target.put(key, changes.get(key));
    }
    return target;
  }

  private void changed(JSONObject entry, String what) {
    Utils.changed(entry);
    ClientUtil.logger().log(Level.FINE, "Updated " + what + " of " + entry.optString("name") + " for " + user);
  }

  private static JSONObject site() {
    return SiteManager.getInstance().site();
  }
}
