/*
 * Stand-in for the REST framework's utilities: the framework logger, JSON answers (success, error,
 * JSONP), CORS, cookies, URLs of the request, cache keys and small string helpers.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.HttpException;
import com.esri.rf.RFactory;
import com.esri.rf.RRequest;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

public class RUtil {

  private static volatile Logger logger = Logger.getLogger("com.esri.rf");

  private RUtil() {
  }

  public static Logger logger() {
    return logger;
  }

  public static void setLogger(Logger newLogger) {
    logger = newLogger;
  }

  /** True for null or blank. */
  public static boolean isEmptyString(String s) {
    return s == null || s.trim().isEmpty();
  }

  public static String nonEmptyString(String s, String fallback) {
    return isEmptyString(s) ? fallback : s;
  }

  public static boolean bool(String value, boolean defaultValue) {
    return isEmptyString(value) ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  public static boolean isEmptyArray(Object[] array) {
    return array == null || array.length == 0;
  }

  public static boolean isEqualStrings(String a, String b, boolean ignoreCase) {
    if (a == null || b == null) {
      return a == b;
    }
    return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
  }

  public static Properties convertMapToProperties(Map<String, String> map) {
    Properties properties = new Properties();
    for (Map.Entry<String, String> entry : map.entrySet()) {
      if (entry.getKey() != null && entry.getValue() != null) {
        properties.setProperty(entry.getKey(), entry.getValue());
      }
    }
    return properties;
  }

  /** Key/value pairs in order: toMap("a", 1, "b", 2). */
  public static Map<String, Object> toMap(Object... keysAndValues) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
      map.put(String.valueOf(keysAndValues[i]), keysAndValues[i + 1]);
    }
    return map;
  }

  public static JSONObject successJson(boolean success) {
    return new JSONObject().put("success", success);
  }

  /** {"error":{"code":..,"message":..,"details":[the request's error messages]}}. */
  public static JSONObject errorJson(HttpException e, RRequest rreq) {
    JSONArray details = new JSONArray();
    if (rreq != null) {
      for (String message : rreq.getErrorMessages()) {
        details.put(message);
      }
    }
    JSONObject error = new JSONObject()
        .put("code", e.getErrorCode())
        .put("message", e.getMessage() != null ? e.getMessage() : "")
        .put("details", details);
    return new JSONObject().put("error", error);
  }

  /**
   * Writes the object as application/json (indented for f=pjson); with callback functions enabled
   * and a "callback" parameter that is a plain identifier, as the JavaScript call callback(...).
   */
  public static void jsonObjectResponse(org.json.JSONObject json, HttpServletRequest req, HttpServletResponse res)
      throws IOException {
    if (json == null) {
      json = new JSONObject();
    }
    String body = "pjson".equalsIgnoreCase(req.getParameter("f")) ? json.toString(2) : json.toString();
    String callback = req.getParameter("callback");
    if (RFactory.isCallbackFunctionsEnabled() && callback != null
        && callback.matches("[A-Za-z_$][A-Za-z0-9_$]*(\\.[A-Za-z_$][A-Za-z0-9_$]*)*")) {
      res.setContentType("application/javascript;charset=UTF-8");
      body = callback + "(" + body + ");";
    } else {
      res.setContentType("application/json;charset=UTF-8");
    }
    res.getWriter().write(body);
  }

  /** Sets Access-Control-Allow-Origin for a request whose Origin is one of the allowed origins. */
  public static void processOriginHeader(HttpServletRequest req, HttpServletResponse res) {
    String origin = req.getHeader("Origin");
    if (!isEmptyString(origin) && RFactory.isOriginAllowed(origin)) {
      res.setHeader("Access-Control-Allow-Origin", RFactory.isAnyOriginAllowed() ? "*" : origin);
    }
  }

  /** scheme://host:port of the request. */
  public static String absoluteBaseUrl(RRequest rreq) {
    HttpServletRequest req = rreq.getRequest();
    return req.getScheme() + "://" + req.getServerName() + ":" + req.getServerPort();
  }

  /** The context path + "/rest". */
  public static String baseUrl(RRequest rreq) {
    return rreq.getRequest().getContextPath() + "/rest";
  }

  public static String encodeUrl(String s) {
    return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  public static String getCookie(String name, HttpServletRequest req) {
    Cookie[] cookies = req.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if (cookie.getName().equals(name)) {
          return cookie.getValue();
        }
      }
    }
    return null;
  }

  /** An http-only cookie on path baseUrl(rreq). */
  public static void addCookie(String name, String value, int maxAgeSeconds, RRequest rreq) {
    Cookie cookie = new Cookie(name, value);
    cookie.setPath(baseUrl(rreq));
    cookie.setMaxAge(maxAgeSeconds);
    cookie.setHttpOnly(true);
    rreq.getResponse().addCookie(cookie);
  }

  public static void deleteCookie(String name, RRequest rreq) {
    deleteCookie(name, rreq, false);
  }

  /** Expires the cookie of path baseUrl(rreq). */
  public static void deleteCookie(String name, RRequest rreq, boolean httpOnly) {
    Cookie cookie = new Cookie(name, "");
    cookie.setPath(baseUrl(rreq));
    cookie.setMaxAge(0);
    cookie.setHttpOnly(httpOnly);
    rreq.getResponse().addCookie(cookie);
  }

  public static String getHeaderIgnoreCase(String name, HttpServletRequest req) {
    Enumeration<String> names = req.getHeaderNames();
    while (names != null && names.hasMoreElements()) {
      String header = names.nextElement();
      if (header.equalsIgnoreCase(name)) {
        return req.getHeader(header);
      }
    }
    return null;
  }

  public static String getParamIgnoreCase(String name, HttpServletRequest req) {
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String param = names.nextElement();
      if (param.equalsIgnoreCase(name)) {
        return req.getParameter(param);
      }
    }
    return null;
  }

  /** Parameter "token", else cookie "agstoken". */
  public static String getTokenFromRequest(RRequest rreq) {
    String token = rreq.param("token");
    return !isEmptyString(token) ? token : getCookie("agstoken", rreq.getRequest());
  }

  /**
   * "rest:" + the lower-cased path folder/service/type of the non-empty parts (a service name that
   * holds its folder, "f/s", is used as it is; the root folder "/" counts as none). Null when
   * nothing is given, or a type comes without a service.
   */
  public static String getCacheKey(String folder, String service, String type) {
    String path = servicePath(folder, service, type);
    return path == null ? null : "rest:" + path;
  }

  /** As getCacheKey, with prefix "service:": the key of a service's own cached entry. */
  public static String getServiceCacheKey(String folder, String service, String type) {
    String path = servicePath(folder, service, type);
    return path == null ? null : "service:" + path;
  }

  private static String servicePath(String folder, String service, String type) {
    boolean noFolder = isEmptyString(folder) || folder.equals("/");
    if ((noFolder && isEmptyString(service) && isEmptyString(type))
        || (isEmptyString(service) && !isEmptyString(type))) {
      return null;
    }
    StringBuilder path = new StringBuilder();
    if (!noFolder && (isEmptyString(service) || !service.contains("/"))) {
      path.append(folder);
    }
    if (!isEmptyString(service)) {
      path.append(path.length() > 0 ? "/" : "").append(service);
    }
    if (!isEmptyString(type)) {
      path.append("/").append(type);
    }
    return path.toString().toLowerCase();
  }

  /** "f/s" gives ["f", "s"]; "s" gives [null, "s"] (the root folder is null). */
  public static String[] splitServiceName(String serviceName) {
    if (serviceName == null) {
      return new String[] {null, null};
    }
    int slash = serviceName.lastIndexOf('/');
    return slash < 0 ? new String[] {null, serviceName}
        : new String[] {serviceName.substring(0, slash), serviceName.substring(slash + 1)};
  }

  /** The host of a URL (with ":port" when includePort and the URL has one), or null. */
  public static String getHostNameFromURL(String url, boolean includePort) {
    if (isEmptyString(url)) {
      return null;
    }
    try {
      URI uri = new URI(url.trim());
      if (uri.getHost() == null) {
        return null;
      }
      return includePort && uri.getPort() != -1 ? uri.getHost() + ":" + uri.getPort() : uri.getHost();
    } catch (Exception e) {
      return null;
    }
  }

  /** The host of a URL read as plain text: after "scheme://" and any "user@", up to ':', '/', '?' or '#'. */
  public static String getHostNameFromURLString(String url) {
    if (isEmptyString(url)) {
      return null;
    }
    String rest = url.trim();
    int scheme = rest.indexOf("://");
    if (scheme >= 0) {
      rest = rest.substring(scheme + 3);
    }
    int end = rest.length();
    for (char c : new char[] {'/', '?', '#'}) {
      int at = rest.indexOf(c);
      if (at >= 0 && at < end) {
        end = at;
      }
    }
    rest = rest.substring(0, end);
    rest = rest.substring(rest.lastIndexOf('@') + 1);
    int colon = rest.indexOf(':');
    return colon >= 0 ? rest.substring(0, colon) : rest;
  }

  public static String guessContentTypeFromName(String name) {
    if (name == null) {
      return "application/octet-stream";
    }
    String lower = name.toLowerCase();
    if (lower.endsWith(".json")) {
      return "application/json";
    } else if (lower.endsWith(".pbf")) {
      return "application/x-protobuf";
    } else if (lower.endsWith(".js")) {
      return "application/javascript";
    } else if (lower.endsWith(".css")) {
      return "text/css";
    }
    String guessed = URLConnection.guessContentTypeFromName(name);
    return guessed != null ? guessed : "application/octet-stream";
  }

  /** The part after the last '/' or '\'. */
  public static String getFilenameFromPath(String path) {
    if (path == null) {
      return null;
    }
    return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
  }
}
