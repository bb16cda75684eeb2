/*
 * Stand-in for the site's interceptor registry: the interceptor file names the site registers
 * (site.json "interceptors", e.g. ["sample.interceptor"]).
 */
package com.esri.arcgis.discovery.admin.interceptor;

import com.esri.arcgis.discovery.admin.SiteManager;

import org.json.JSONArray;

public class ServerInterceptorManager {

  private static final ServerInterceptorManager INSTANCE = new ServerInterceptorManager();

  public static ServerInterceptorManager getInstance() {
    return INSTANCE;
  }

  public String[] getAllInterceptorFilenames() {
    JSONArray names = SiteManager.getInstance().site().optJSONArray("interceptors");
    String[] result = new String[names == null ? 0 : names.length()];
    for (int i = 0; i < result.length; i++) {
      result[i] = names.getString(i);
    }
    return result;
  }
}
