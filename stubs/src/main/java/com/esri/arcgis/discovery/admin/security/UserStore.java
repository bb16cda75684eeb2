/*
 * Stand-in for the site's user store: the users of the site's security section.
 */
package com.esri.arcgis.discovery.admin.security;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class UserStore {

  /** True when the site has this user with this password. */
  public boolean checkPassword(String username, String password) {
    JSONObject user = username == null ? null : SiteManager.getInstance().user(username);
    if (user == null || password == null) {
      return false;
    }
    return MessageDigest.isEqual(user.optString("password").getBytes(StandardCharsets.UTF_8),
        password.getBytes(StandardCharsets.UTF_8));
  }
}
