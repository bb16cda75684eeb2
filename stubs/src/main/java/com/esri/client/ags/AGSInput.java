/*
 * Stand-in for the REST client library's operation input: what a service engine learns about the
 * request (its environment properties, the user and the REST base URL).
 */
package com.esri.client.ags;

import java.util.Map;

public class AGSInput {

  private final Map<String, String> envProperties;
  private final String userName;
  private final String baseUrl;

  public AGSInput(Map<String, String> envProperties, String userName, String baseUrl) {
    this.envProperties = envProperties;
    this.userName = userName;
    this.baseUrl = baseUrl;
  }

  /** token, referer, webGISServerTrustKey, privilege, privileges, user ... of the request. */
  public Map<String, String> getEnvProperties() {
    return envProperties;
  }

  /** The signed-in user, or null. */
  public String getUserName() {
    return userName;
  }

  /** The absolute REST base URL, e.g. "http://host:6080/arcgis/rest". */
  public String getBaseUrl() {
    return baseUrl;
  }
}
