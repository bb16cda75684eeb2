/*
 * Stand-in for the server's security facade for the web tier: one instance for the running site,
 * answering from the site's security section (users, roles, mode, flags, keys, token timeout).
 */
package com.esri.discovery;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.AuthenticationMode;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.RequestParams;
import com.esri.arcgis.discovery.admin.security.SecurityConfig;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.arcgis.discovery.admin.security.TokenParams;
import com.esri.arcgis.discovery.admin.security.UserStore;
import com.esri.arcgis.discovery.admin.security.impl.ArcGISPortalIdentityStore;
import com.esri.arcgis.discovery.security.manager.WebSecurityManager;
import com.esri.arcgis.discovery.util.RSACrypto;
import com.esri.client.UserRoles;
import com.esri.secure.crypto.CryptoManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;

import org.json.JSONObject;

public class DiscoverySecurity {

  private final CryptoManager cryptoManager = new CryptoManager();
  private RSACrypto rsaCrypto;

  /** True when the site has this user with this password; invalid credentials throw. */
  public boolean validateUser(String username, String password, HttpServletRequest request) {
    if (!getUserStore().checkPassword(username, password)) {
      throw new DiscoveryException("Invalid username or password.");
    }
    return true;
  }

  /** A token for the credentials, valid for the site's short token timeout (minutes). */
  public String generateAdminToken(TokenParams params) {
    validateUser(params.getUsername(), params.getPassword(), null);
    String username = SiteManager.getInstance().user(params.getUsername()).getString("username");
    String timeout = security().optJSONObject("tokenManager") == null ? ""
        : security().getJSONObject("tokenManager").optString("shortTimeout");
    long minutes = timeout.isEmpty() ? 60 : Long.parseLong(timeout.trim());
    return WebSecurityManager.newToken(username, minutes * 60_000L);
  }

  /**
   * The user a valid token names when that user holds the administer privilege, else null; a bad
   * or expired token throws.
   */
  public UserRoles authenticateAdmin(String token, RequestParams params) {
    String username = WebSecurityManager.userForToken(token);
    JSONObject user = username == null ? null : SiteManager.getInstance().user(username);
    if (user == null) {
      throw new DiscoveryException("Invalid token.");
    }
    List<String> roles = SiteSecurityManager.rolesOf(user);
    if (SiteSecurityManager.privilegeOf(roles) != Privilege.ADMINISTER) {
      return null;
    }
    UserRoles userRoles = new UserRoles();
    userRoles.setFullUsername(user.getString("username"));
    userRoles.setUserName(user.getString("username"));
    userRoles.setRoles(roles.toArray(new String[0]));
    return userRoles;
  }

  public AuthenticationMode getAuthMode() {
    return AuthenticationMode.valueOf(security().optString("authenticationMode", "ARCGIS_TOKEN"));
  }

  public boolean isSecurityEnabled() {
    return security().optBoolean("enabled");
  }

  public boolean isFederatedServer() {
    return security().optBoolean("federated");
  }

  /** The portal's identity store when the site takes portal tokens, else the site's own users. */
  public UserStore getUserStore() {
    if (getAuthMode() == AuthenticationMode.ARCGIS_PORTAL_TOKEN) {
      JSONObject portal = getSecurityConfig().getPortalProperties();
      return new ArcGISPortalIdentityStore(portal.optString("tokenServiceUrl"),
          portal.optString("owningSystemUrl"));
    }
    return new UserStore();
  }

  /** The site's RSA key pair, made on first use. */
  public synchronized RSACrypto getRSACrypto() {
    if (rsaCrypto == null) {
      rsaCrypto = new RSACrypto();
    }
    return rsaCrypto;
  }

  public SecurityConfig getSecurityConfig() {
    return SecurityFactory.getSecurityConfig();
  }

  public CryptoManager getCryptoManager() {
    return cryptoManager;
  }

  private JSONObject security() {
    return getSecurityConfig().json();
  }
}
