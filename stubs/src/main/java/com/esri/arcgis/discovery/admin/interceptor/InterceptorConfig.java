/*
 * Stand-in for the site's interceptor configuration: one entry of an interceptor folder's
 * config.json, e.g. {"interceptorClass": "a.B", "urlPatterns": ["/MapServer"], "enabled": true,
 * "order": 1}, plus the interceptor instance loaded for it.
 */
package com.esri.arcgis.discovery.admin.interceptor;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.enterprise.interceptor.server.IServerServicesInterceptor;

import java.util.ArrayList;
import java.util.List;

public class InterceptorConfig {

  private String interceptorClass;
  private final List<String> urlPatterns = new ArrayList<>();
  private boolean enabled;
  private int order;
  private IServerServicesInterceptor enterpriseInterceptor;

  /** Reads one entry; "interceptorClass" is required, "enabled" defaults to true, "order" to 0. */
  public static InterceptorConfig fromJSON(JSONObject json) {
    InterceptorConfig config = new InterceptorConfig();
    config.interceptorClass = json.getString("interceptorClass");
    JSONArray patterns = json.optJSONArray("urlPatterns");
    for (int i = 0; patterns != null && i < patterns.length(); i++) {
      config.urlPatterns.add(patterns.getString(i));
    }
    config.enabled = json.optBoolean("enabled", true);
    config.order = json.optInt("order", 0);
    return config;
  }

  public String getInterceptorClass() {
    return interceptorClass;
  }

  public List<String> getUrlPatterns() {
    return urlPatterns;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getOrder() {
    return order;
  }

  public IServerServicesInterceptor getEnterpriseInterceptor() {
    return enterpriseInterceptor;
  }

  public void setEnterpriseInterceptor(IServerServicesInterceptor enterpriseInterceptor) {
    this.enterpriseInterceptor = enterpriseInterceptor;
  }
}
