/*
 * Stand-in for the web tier's security manager: finds a request's user from its token and checks
 * the site's service permissions. A token is base64url(username|expiryMillis) + "." +
 * base64url(HMAC-SHA256 of that first part with the site's security.siteKey), so any stand-in
 * can verify it without storing it.
 */
package com.esri.arcgis.discovery.security.manager;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.admin.security.Privilege;
import com.esri.arcgis.discovery.admin.security.Resource;
import com.esri.arcgis.discovery.admin.security.SecurityFactory;
import com.esri.arcgis.discovery.admin.security.SiteSecurityManager;
import com.esri.secure.crypto.CryptoManager;
import com.esri.secure.crypto.InvalidEncryptionException;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSecurityManager {

  private static final String ANONYMOUS = "anonymous";
  /** The signing key made from the site key; made on first use and again by initialize(). */
  private static SecretKeySpec signingKey;

  private final HttpServletRequest request;
  private final HttpServletResponse response;
  private String user;
  private List<String> roles = List.of(ANONYMOUS);
  private boolean addRoleCookie = true;

  public WebSecurityManager(HttpServletRequest request, HttpServletResponse response)
      throws WebSecurityManagerException {
    this.request = request;
    this.response = response;
  }

  /** Takes the signing key from the site's security.siteKey again. */
  public static synchronized void initialize() throws WebSecurityManagerException {
    signingKey = null;
    if (key() == null) {
      throw new WebSecurityManagerException(500, "The site has no site key.");
    }
  }

  /** A token naming the user, valid for the given time. */
  public static String newToken(String username, long lifetimeMillis) {
    String body = encode((username + "|" + (System.currentTimeMillis() + lifetimeMillis))
        .getBytes(StandardCharsets.UTF_8));
    byte[] signature = sign(body);
    if (signature == null) {
      throw new IllegalStateException("The site has no site key.");
    }
    return body + "." + encode(signature);
  }

  /** The username a valid, unexpired token names, or null. */
  public static String userForToken(String token) {
    int dot = token == null ? -1 : token.indexOf('.');
    if (dot <= 0) {
      return null;
    }
    try {
      String body = token.substring(0, dot);
      byte[] signature = sign(body);
      if (signature == null
          || !MessageDigest.isEqual(signature, Base64.getUrlDecoder().decode(token.substring(dot + 1)))) {
        return null;
      }
      String text = new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8);
      int bar = text.lastIndexOf('|');
      long expiry = Long.parseLong(text.substring(bar + 1));
      return bar > 0 && expiry > System.currentTimeMillis() ? text.substring(0, bar) : null;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Finds the request's user from the "token" parameter (or request attribute), else from the
   * first of the named cookies that is set; no token leaves the anonymous user.
   */
  public void authenticate(String... cookieNames) throws WebSecurityManagerException {
    user = null;
    roles = List.of(ANONYMOUS);
    String token = request.getParameter("token");
    if (isEmpty(token) && request.getAttribute("token") instanceof String) {
      token = (String) request.getAttribute("token");
    }
    for (int i = 0; isEmpty(token) && i < cookieNames.length; i++) {
      token = cookie(cookieNames[i]);
    }
    if (isEmpty(token)) {
      return;
    }
    String name = userForToken(token);
    JSONObject entry = name == null ? null : SiteManager.getInstance().user(name);
    if (entry == null) {
      throw new WebSecurityManagerException(498, "Invalid token.");
    }
    user = entry.getString("username");
    roles = SiteSecurityManager.rolesOf(entry);
    if (addRoleCookie) {
      addRoleCookie();
    }
  }

  /** The signed-in user, or null for the anonymous user. */
  public String getUser() {
    return user;
  }

  public List<String> getRoles() {
    return new ArrayList<>(roles);
  }

  public String getRolesAsString() {
    return String.join(",", roles);
  }

  /** Whether authenticate adds the encrypted "AGS_ROLES" cookie for a signed-in user. */
  public void setAddRoleCookieInResponse(boolean addRoleCookie) {
    this.addRoleCookie = addRoleCookie;
  }

  public boolean isSuperUser() {
    return privilege() == Privilege.ADMINISTER;
  }

  public boolean isUserAdmin() {
    return privilege() == Privilege.ADMINISTER;
  }

  public boolean isUserPublisher() {
    return privilege() == Privilege.PUBLISH;
  }

  /**
   * Passes for the root folder and for a folder holding a service the user may use; an unknown
   * folder answers 404.
   */
  public void showFolder(String folder) throws WebSecurityManagerException {
    if (isEmpty(folder) || folder.equals("/")) {
      return;
    }
    boolean exists = false;
    JSONArray services = SiteManager.getInstance().site().getJSONArray("services");
    for (int i = 0; i < services.length(); i++) {
      JSONObject service = services.getJSONObject(i);
      if (service.optString("folder").equalsIgnoreCase(folder)) {
        exists = true;
        if (mayUse(service)) {
          return;
        }
      }
    }
    if (!exists) {
      throw new WebSecurityManagerException(404, "Folder '" + folder + "' not found.");
    }
    throw denied();
  }

  /**
   * Passes when the service exists (else 404) and the user may use it: a public service anyone;
   * otherwise its owner, a user with the administer privilege, or one holding an allowed role.
   * Access is per service, so the operation is not looked at.
   */
  public void authorize(Resource resource, String operation) throws WebSecurityManagerException {
    JSONObject service = entry(resource);
    if (service == null) {
      throw new WebSecurityManagerException(404, "Service " + resource + " not found.");
    }
    if (!mayUse(service)) {
      throw denied();
    }
  }

  public boolean isServiceTrustKeyEnabled(Resource resource) {
    JSONObject service = entry(resource);
    return service != null && service.optBoolean("trustKeyEnabled");
  }

  public void authorizeUtilityNetworkServices() throws WebSecurityManagerException {
    if (user == null) {
      throw denied();
    }
  }

  public void authorizeParcelFabricServices() throws WebSecurityManagerException {
    if (user == null) {
      throw denied();
    }
  }

  public boolean isRolesFromWebAdaptor() {
    return security().optBoolean("rolesFromWebAdaptor");
  }

  public boolean matchesServerKey(String key) {
    return matches(security().optString("serverKey"), key);
  }

  public boolean matchesWebGISServerTrustKey(String key) {
    return matches(security().optString("webgisServerTrustKey"), key);
  }

  private Privilege privilege() {
    return user == null ? null : SiteSecurityManager.privilegeOf(roles);
  }

  private boolean mayUse(JSONObject service) {
    if (service.optBoolean("public")) {
      return true;
    }
    if (user == null) {
      return false;
    }
    if (privilege() == Privilege.ADMINISTER || user.equalsIgnoreCase(service.optString("owner"))) {
      return true;
    }
    JSONArray allowed = service.optJSONArray("allowedRoles");
    for (int i = 0; allowed != null && i < allowed.length(); i++) {
      for (String role : roles) {
        if (role.equalsIgnoreCase(allowed.getString(i))) {
          return true;
        }
      }
    }
    return false;
  }

  private WebSecurityManagerException denied() {
    if (user == null) {
      return new WebSecurityManagerException(499, "Token Required");
    }
    return new WebSecurityManagerException(403,
        "You do not have permissions to access this resource or perform this operation.");
  }

  private void addRoleCookie() throws WebSecurityManagerException {
    try {
      String value = new CryptoManager().encrypt(user + ";" + getRolesAsString(),
          SiteManager.getInstance().getSiteKeyForCryptoManager());
      Cookie cookie = new Cookie("AGS_ROLES", value);
      cookie.setPath(request.getContextPath() + "/rest");
      cookie.setMaxAge(60);
      cookie.setHttpOnly(true);
      response.addCookie(cookie);
    } catch (AdminException | InvalidEncryptionException e) {
      throw new WebSecurityManagerException(500, "An error occurred while encrypting the roles cookie.", e);
    }
  }

  private String cookie(String name) {
    Cookie[] cookies = request.getCookies();
    for (int i = 0; cookies != null && i < cookies.length; i++) {
      if (cookies[i].getName().equals(name)) {
        return cookies[i].getValue();
      }
    }
    return null;
  }

  private static JSONObject entry(Resource resource) {
    return resource == null ? null
        : SiteManager.getInstance().service(resource.getFolder(), resource.getService(), resource.getType());
  }

  private static boolean matches(String expected, String given) {
    return !isEmpty(expected) && given != null
        && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), given.getBytes(StandardCharsets.UTF_8));
  }

  private static JSONObject security() {
    return SecurityFactory.getSecurityConfig().json();
  }

  private static synchronized SecretKeySpec key() {
    if (signingKey == null) {
      String siteKey = security().optString("siteKey");
      signingKey = isEmpty(siteKey) ? null
          : new SecretKeySpec(siteKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
    }
    return signingKey;
  }

  /** The HMAC of the text with the signing key, or null when the site has no site key. */
  private static byte[] sign(String text) {
    SecretKeySpec key = key();
    if (key == null) {
      return null;
    }
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(key);
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String encode(byte[] bytes) {
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static boolean isEmpty(String s) {
    return s == null || s.isEmpty();
  }
}
