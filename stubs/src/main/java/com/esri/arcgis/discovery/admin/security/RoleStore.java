/*
 * Stand-in for the site's role store: the roles each user of the site's security section holds.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.util.List;

import org.json.JSONObject;

public class RoleStore {

  /**
   * Adds to {@code roles} the roles of the user whose names contain {@code filter} (null: all),
   * at most {@code maxCount} of them (negative: no limit).
   */
  public void getRolesForUser(String username, List<String> roles, String filter, int maxCount)
      throws AGSSecurityException {
    JSONObject user = username == null ? null : SiteManager.getInstance().user(username);
    if (user == null) {
      throw new AGSSecurityException("User '" + username + "' does not exist.");
    }
    int added = 0;
    for (String role : SiteSecurityManager.rolesOf(user)) {
      if (maxCount >= 0 && added >= maxCount) {
        break;
      }
      if (filter == null || role.toLowerCase().contains(filter.toLowerCase())) {
        roles.add(role);
        added++;
      }
    }
  }
}
