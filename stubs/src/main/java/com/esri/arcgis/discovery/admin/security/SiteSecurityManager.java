/*
 * Stand-in for the site's security manager: privileges of users from their roles (the site's
 * security.roles name each role's privilege).
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SiteSecurityManager {

  private static final SiteSecurityManager INSTANCE = new SiteSecurityManager();

  public static SiteSecurityManager getInstance() {
    return INSTANCE;
  }

  /** The highest privilege the user's roles grant; every user of the site has at least ACCESS. */
  public Privilege computePrivilegeForLoggedInUser(String username) throws AdminException {
    JSONObject user = username == null ? null : SiteManager.getInstance().user(username);
    if (user == null) {
      throw new AdminException("User '" + username + "' does not exist.");
    }
    return privilegeOf(rolesOf(user));
  }

  /** The roles of a user entry of the site's security section. */
  public static List<String> rolesOf(JSONObject user) {
    List<String> roles = new ArrayList<>();
    JSONArray names = user.optJSONArray("roles");
    for (int i = 0; names != null && i < names.length(); i++) {
      roles.add(names.getString(i));
    }
    return roles;
  }

  /** The highest privilege the named roles grant, ACCESS when none grants more. */
  public static Privilege privilegeOf(Collection<String> roles) {
    Privilege best = Privilege.ACCESS;
    JSONArray defined = SecurityFactory.getSecurityConfig().json().optJSONArray("roles");
    for (int i = 0; defined != null && i < defined.length(); i++) {
      JSONObject role = defined.getJSONObject(i);
      if (containsIgnoreCase(roles, role.optString("name"))) {
        Privilege p = Privilege.valueOf(role.optString("privilege", "ACCESS").toUpperCase());
        if (p.ordinal() < best.ordinal()) {
          best = p;
        }
      }
    }
    return best;
  }

  private static boolean containsIgnoreCase(Collection<String> names, String name) {
    for (String n : names) {
      if (n.equalsIgnoreCase(name)) {
        return true;
      }
    }
    return false;
  }
}
