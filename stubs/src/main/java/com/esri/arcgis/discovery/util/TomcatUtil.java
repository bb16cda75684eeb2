/*
 * Stand-in for the web server helper: the ports of the site's "webServer" entry.
 */
package com.esri.arcgis.discovery.util;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;

public class TomcatUtil {

  /** The https port, or 0 when the web server has none. */
  public static int getHttpsPortNumber(String webServerHomeDir) {
    return port("httpsPort");
  }

  /** The http port, or 0 when the web server has none. */
  public static int getHttpPortNumber(String webServerHomeDir) {
    return port("httpPort");
  }

  private static int port(String name) {
    JSONObject ws = SiteManager.getInstance().site().optJSONObject("webServer");
    return ws == null ? 0 : ws.optInt(name, 0);
  }
}
