/*
 * Stand-in for an audit message of the site: who did what to which resource, from where, with
 * what outcome.
 */
package com.esri.arcgis.discovery.admin.logs.audit;

import jakarta.servlet.http.HttpServletRequest;

import com.esri.arcgis.discovery.json.JSONObject;

public class AuditMessage {

  private final JSONObject json = new JSONObject();

  /** A message about the request; a null resource means the request's URI. */
  public static AuditMessage newMessage(HttpServletRequest req, String product, String user, String resource,
      String operation, String status, int code, String userAgent, String message) {
    AuditMessage m = new AuditMessage();
    m.json.put("time", System.currentTimeMillis());
    m.json.put("product", product);
    m.json.put("user", user);
    m.json.put("clientIp", req.getRemoteAddr());
    m.json.put("resource", resource != null ? resource : req.getRequestURI());
    m.json.put("operation", operation);
    m.json.put("status", status);
    m.json.put("code", code);
    m.json.put("userAgent", userAgent);
    m.json.put("message", message);
    return m;
  }

  /** The operation's data (e.g. the change it made), as text. */
  public void setData(String data) {
    json.put("data", data);
  }

  public JSONObject toJSON() {
    return new JSONObject(json.toString());
  }
}
