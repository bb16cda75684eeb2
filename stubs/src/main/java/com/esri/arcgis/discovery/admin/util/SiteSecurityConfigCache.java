/*
 * Stand-in for the cache of the site's security settings the web tier reads on every request:
 * the content security policy for REST pages (the site's "cspForRest").
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.SiteManager;

public class SiteSecurityConfigCache {

  private static final SiteSecurityConfigCache INSTANCE = new SiteSecurityConfigCache();

  public static SiteSecurityConfigCache getInstance() {
    return INSTANCE;
  }

  /** The site's CSP for REST answers, or null when the site sets none. */
  public String getCspForRest() {
    return SiteManager.getInstance().site().optString("cspForRest", null);
  }
}
