/*
 * Stand-in for the client of the site's admin API. The local client answers from the in-memory
 * site model; a remote one (built with an admin URL) reads the stand-in site that URL names, a
 * folder holding site.json (a file: URL, or an http: URL of this machine), for its folders,
 * directories and properties.
 */
package com.esri.arcgis.discovery.admin.client;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.admin.system.ServerDirectory;
import com.esri.arcgis.discovery.admin.system.ServerDirectoryType;
import com.esri.arcgis.discovery.admin.system.SystemProperties;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;

public class AdminClient {

  private final String url;
  private final String user;
  private final String password;

  /** The local client; fails when the site file cannot be loaded. */
  public AdminClient() throws AdminClientException {
    this.url = null;
    this.user = null;
    this.password = null;
    try {
      SiteManager.getInstance();
    } catch (RuntimeException e) {
      throw new AdminClientException("Cannot load the site", e);
    }
  }

  public AdminClient(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  /** True when the site file is loaded and the site is ready. */
  public static boolean isSiteConfigured() {
    try {
      return SiteManager.getInstance().isSiteReady();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /** The site's services-directory properties, or null when the site has none. */
  public static Map<String, String> getServicesDirectoryProperties() {
    JSONObject sd = localSite().optJSONObject("servicesDirectory");
    return sd == null ? null : toStringMap(sd);
  }

  public SystemProperties getSystemProperties() throws AdminClientException {
    JSONObject props = site().optJSONObject("systemProperties");
    return new SystemProperties(props == null ? "{}" : props.toString());
  }

  /** The site's folders; a remote client fails when its site cannot be read. */
  public List<String> getFolderNames() throws AdminClientException {
    TreeSet<String> folders = new TreeSet<>();
    JSONArray services = site().getJSONArray("services");
    for (int i = 0; i < services.length(); i++) {
      String folder = services.getJSONObject(i).getString("folder");
      if (!"/".equals(folder)) {
        folders.add(folder);
      }
    }
    return new ArrayList<>(folders);
  }

  /** The site's server directories, their paths resolved against the work folder and created. */
  public ServerDirectory[] getAllDirectories() throws AdminClientException {
    JSONArray dirs = site().optJSONArray("directories");
    List<ServerDirectory> result = new ArrayList<>();
    for (int i = 0; dirs != null && i < dirs.length(); i++) {
      JSONObject d = dirs.getJSONObject(i);
      File path = SiteManager.getInstance().resolve(d.getString("path"));
      path.mkdirs();
      result.add(new ServerDirectory(d.getString("name"),
          ServerDirectoryType.valueOf(d.getString("type")), path.getAbsolutePath()));
    }
    return result.toArray(new ServerDirectory[0]);
  }

  public Map<String, String> getServerEnvironmentProperties() throws AdminClientException {
    JSONObject env = site().optJSONObject("environment");
    return env == null ? new HashMap<>() : toStringMap(env);
  }

  public SiteManager getSiteManager() {
    return SiteManager.getInstance();
  }

  /**
   * The service as the user of the request's token may use it at the given privilege, or null.
   * Administrators get any service; publishers the services they own, or with owned false any
   * they may access; others the public services and those their roles are allowed. With owned
   * true only the owner or an administrator gets it.
   */
  public Service getServiceInFederatedMode(String folder, String service, String type,
      Privilege privilege, Map<String, String> reqProps, boolean owned) {
    String token = reqProps == null ? null : reqProps.get("token");
    String username = token == null ? null : WebSecurityManager.userForToken(token);
    JSONObject user = username == null ? null : SiteManager.getInstance().user(username);
    JSONObject entry = SiteManager.getInstance().service(folder, service, type);
    if (user == null || entry == null) {
      return null;
    }
    JSONArray userRoles = user.optJSONArray("roles");
    int level = 0;
    JSONArray roles = localSite().getJSONObject("security").getJSONArray("roles");
    for (int i = 0; i < roles.length(); i++) {
      JSONObject role = roles.getJSONObject(i);
      if (contains(userRoles, role.getString("name"))) {
        level = Math.max(level, level(role.optString("privilege")));
      }
    }
    if (level < level(privilege == null ? "ACCESS" : privilege.name())) {
      return null;
    }
    boolean admin = level == level("ADMINISTER");
    boolean owner = entry.optString("owner").equalsIgnoreCase(username);
    boolean allowed = admin || owner || entry.optBoolean("public");
    JSONArray allowedRoles = entry.optJSONArray("allowedRoles");
    for (int i = 0; !allowed && allowedRoles != null && i < allowedRoles.length(); i++) {
      allowed = contains(userRoles, allowedRoles.getString(i));
    }
    if (level == level("PUBLISH") && owned) {
      allowed = owner;
    }
    if (!allowed || (owned && !owner && !admin)) {
      return null;
    }
    return new Service(new com.esri.arcgis.discovery.json.JSONObject(entry.toString()), false, false);
  }

  /** The resource of an existing service (names matched ignoring case). */
  public Resource findResource(String folder, String service, String type) throws AdminClientException {
    JSONObject entry = SiteManager.getInstance().service(folder, service, type);
    if (entry == null) {
      throw new AdminClientException("Service not found: " + folder + "/" + service + "." + type);
    }
    String f = entry.getString("folder");
    return new Resource("/".equals(f) ? null : f, entry.getString("name"), entry.getString("type"));
  }

  private static int level(String privilege) {
    switch (privilege) {
      case "ADMINISTER": return 3;
      case "PUBLISH": return 2;
      case "ACCESS": return 1;
      default: return 0;
    }
  }

  private static boolean contains(JSONArray array, String value) {
    for (int i = 0; array != null && i < array.length(); i++) {
      if (array.getString(i).equalsIgnoreCase(value)) {
        return true;
      }
    }
    return false;
  }

  private static Map<String, String> toStringMap(JSONObject json) {
    Map<String, String> map = new HashMap<>();
    for (String key : json.keySet()) {
      map.put(key, String.valueOf(json.get(key)));
    }
    return map;
  }

  private static JSONObject localSite() {
    return SiteManager.getInstance().site();
  }

  /** The local site model, or for a remote client the site read from url/site.json. */
  private JSONObject site() throws AdminClientException {
    if (url == null) {
      return localSite();
    }
    try (InputStream in = new URL(url + "/site.json").openStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      throw new AdminClientException("Cannot read the site at " + url, e);
    }
  }
}
