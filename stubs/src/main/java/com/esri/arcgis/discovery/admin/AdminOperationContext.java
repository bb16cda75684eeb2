/*
 * Stand-in for the context of one admin operation: the request properties (token, referer)
 * that the site's security code reads while the operation runs on this thread.
 */
package com.esri.arcgis.discovery.admin;

import java.util.HashMap;
import java.util.Map;

public class AdminOperationContext {

  private final Map<String, String> requestProperties = new HashMap<>();

  public void setRequestProperty(String name, String value) {
    requestProperties.put(name, value);
  }

  public String getRequestProperty(String name) {
    return requestProperties.get(name);
  }
}
