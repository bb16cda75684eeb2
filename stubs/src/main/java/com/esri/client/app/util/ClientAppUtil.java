/*
 * Stand-in for the REST client library's application helpers: view paths, site settings read
 * from the site model, the request's environment properties and privileges, and cache control.
 */
package com.esri.client.app.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.client.ags.AGSInput;
import com.esri.client.knowledgeserver.KnowledgeServiceClient;
import com.esri.client.util.ClientUtil;
import com.esri.rf.RRequest;
import com.esri.rf.util.RUtil;

public class ClientAppUtil {

  public enum SecurityProvider { online, portal, builtin }

  /** Types served as extensions of a root MapServer. */
  private static final List<String> ROOT_EXTENSION_TYPES = Arrays.asList("NAServer", "MobileServer",
      "SchematicsServer", "UtilityNetworkServer", "NetworkDiagramServer", "ParcelFabricServer");

  private static final String GEOENRICHMENT_TYPE = "GeoenrichmentServer";
  private static final String REQUEST_PROPERTIES = "requestProperties";
  private static final String[] PRIVILEGE_ORDER = {"ADMINISTER", "PUBLISH", "ACCESS"};

  public static String clientFilePath(String path) {
    return "/WEB-INF/views/client" + path;
  }

  /** site.editingAllowed, true when absent. */
  public static boolean isEditingAllowedForServer() {
    return SiteManager.getInstance().site().optBoolean("editingAllowed", true);
  }

  /** A value of site.systemProperties as text (objects as JSON), or null. */
  public static String getServerSystemProperty(String name) {
    JSONObject props = SiteManager.getInstance().site().optJSONObject("systemProperties");
    Object value = props == null ? null : props.opt(name);
    return value == null ? null : value.toString();
  }

  /** site.security.provider (online, portal or builtin), builtin when absent or unknown. */
  public static SecurityProvider getSecurityProvider() {
    JSONObject security = SiteManager.getInstance().site().optJSONObject("security");
    String provider = security == null ? "" : security.optString("provider", "builtin");
    for (SecurityProvider p : SecurityProvider.values()) {
      if (p.name().equalsIgnoreCase(provider)) {
        return p;
      }
    }
    return SecurityProvider.builtin;
  }

  public static boolean isRootExtensionServer(String type) {
    return ROOT_EXTENSION_TYPES.stream().anyMatch(t -> t.equalsIgnoreCase(type));
  }

  public static boolean isGeoenrichmentServer(String type) {
    return GEOENRICHMENT_TYPE.equalsIgnoreCase(type);
  }

  /** The type geoenrichment services are registered under in the site. */
  public static String getGeoenrichmentServerType() {
    return GEOENRICHMENT_TYPE;
  }

  /** The "directoriesSecurity" flag of the service the request names. */
  public static boolean isDirectoriesSecurityEnabledForService(RRequest rreq) {
    JSONObject service = requestedService(rreq);
    return service != null && service.optBoolean("directoriesSecurity");
  }

  public static AGSInput createAGSInput(RRequest rreq) {
    return createAGSInput(rreq, null, false);
  }

  /**
   * The input for a service engine: the request's "requestProperties" (token, referer,
   * privilege, privileges, ...) plus "user", then the given extra properties (may be null);
   * excludeToken leaves the token out.
   */
  public static AGSInput createAGSInput(RRequest rreq, Map<String, String> extraProperties, boolean excludeToken) {
    Map<String, String> env = new HashMap<>();
    Map<String, String> props = requestProperties(rreq, false);
    if (props != null) {
      env.putAll(props);
    }
    String user = userName(rreq);
    if (user != null) {
      env.put("user", user);
    }
    if (extraProperties != null) {
      env.putAll(extraProperties);
    }
    if (excludeToken) {
      env.remove("token");
    }
    String baseUrl = RUtil.absoluteBaseUrl(rreq) + RUtil.baseUrl(rreq);
    return new AGSInput(env, user, baseUrl);
  }

  /**
   * Puts the user's privilege ("privilege", else the highest one of the user's site roles) and a
   * trusted-server privilege, if any, into "privileges", a comma-separated list.
   */
  public static void setPortalUserPrivileges(RRequest rreq) {
    Map<String, String> props = requestProperties(rreq, true);
    String privilege = props.get("privilege");
    if (ClientUtil.isEmptyString(privilege)) {
      privilege = sitePrivilege(userName(rreq));
    }
    addPrivilege(props, privilege);
    addPrivilege(props, props.get("trustedprivilege"));
  }

  /**
   * Adds "owner" to the request's privileges when the signed-in user owns the service named by
   * the tokens folderName, serviceName and serviceType.
   */
  public static void verifyAndAddOwnerRole(RRequest rreq) {
    String user = userName(rreq);
    JSONObject service = requestedService(rreq);
    if (!ClientUtil.isEmptyString(user) && service != null && user.equalsIgnoreCase(service.optString("owner"))) {
      addPrivilege(requestProperties(rreq, true), "owner");
    }
  }

  /** Forbids caching of the answer. */
  public static void setCacheControlHeaders(KnowledgeServiceClient client, RRequest rreq) {
    HttpServletResponse res = rreq.getResponse();
    res.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    res.setHeader("Pragma", "no-cache");
    res.setDateHeader("Expires", 0);
  }

  /**
   * Clears the library's own process-wide caches: the values its pass-through cache computed from
   * the site (info answers, web context URL, server object types, ...). Other entries of the
   * shared cache are left to their callers, which clear them key by key.
   */
  public static void clearAllCaches() {
    ClientUtil.clearPassThruCache();
  }

  private static JSONObject requestedService(RRequest rreq) {
    String name = rreq.getNamedToken("serviceName");
    if (ClientUtil.isEmptyString(name)) {
      return null;
    }
    String type = rreq.getNamedToken("serviceType");
    return SiteManager.getInstance().service(rreq.getNamedToken("folderName"), name,
        ClientUtil.isEmptyString(type) ? null : type);
  }

  /** The signed-in user (of the request's UserRoles), or null. */
  private static String userName(RRequest rreq) {
    String user = rreq.getUserName();
    return ClientUtil.isEmptyString(user) ? null : user;
  }

  @SuppressWarnings("unchecked")
  private static Map<String, String> requestProperties(RRequest rreq, boolean create) {
    Object props = rreq.getRequest().getAttribute(REQUEST_PROPERTIES);
    if (props == null && create) {
      props = new HashMap<String, String>();
      rreq.getRequest().setAttribute(REQUEST_PROPERTIES, props);
    }
    return (Map<String, String>) props;
  }

  private static void addPrivilege(Map<String, String> props, String privilege) {
    if (ClientUtil.isEmptyString(privilege)) {
      return;
    }
    Set<String> list = new LinkedHashSet<>();
    String current = props.get("privileges");
    if (!ClientUtil.isEmptyString(current)) {
      list.addAll(Arrays.asList(current.split(",")));
    }
    list.add(privilege);
    props.put("privileges", String.join(",", list));
  }

  /** The highest privilege among the site roles of the user, or null. */
  private static String sitePrivilege(String user) {
    JSONObject entry = user == null ? null : SiteManager.getInstance().user(user);
    if (entry == null) {
      return null;
    }
    Set<String> privileges = new LinkedHashSet<>();
    JSONArray userRoles = entry.optJSONArray("roles");
    JSONArray roles = SiteManager.getInstance().site().getJSONObject("security").optJSONArray("roles");
    for (int i = 0; userRoles != null && roles != null && i < userRoles.length(); i++) {
      for (int j = 0; j < roles.length(); j++) {
        JSONObject role = roles.getJSONObject(j);
        if (role.optString("name").equalsIgnoreCase(userRoles.optString(i))) {
          privileges.add(role.optString("privilege").toUpperCase());
        }
      }
    }
    for (String p : PRIVILEGE_ORDER) {
      if (privileges.contains(p)) {
        return p;
      }
    }
    return null;
  }

  private ClientAppUtil() {
  }
}
