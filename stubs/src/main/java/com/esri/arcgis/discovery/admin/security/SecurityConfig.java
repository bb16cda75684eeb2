/*
 * Stand-in for the site's security configuration: a view on the "security" section of the
 * in-memory site model.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONObject;

public class SecurityConfig {

  /** The site's live security section (users, roles, keys, mode, flags). */
  public org.json.JSONObject json() {
    return SiteManager.getInstance().site().getJSONObject("security");
  }

  public boolean isVirtualDirsSecurityEnabled() {
    return json().optBoolean("virtualDirsSecurityEnabled");
  }

  /** A copy of security.portal: tokenServiceUrl, owningSystemUrl, includeOrgIdWIthUsername. */
  public JSONObject getPortalProperties() {
    org.json.JSONObject portal = json().optJSONObject("portal");
    return new JSONObject(portal == null ? "{}" : portal.toString());
  }
}
