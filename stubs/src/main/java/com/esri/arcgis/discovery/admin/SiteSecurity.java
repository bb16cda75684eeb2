/*
 * Stand-in for the site's security manager as the site manager hands it out: the way to the
 * site's role store.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.admin.security.RoleStore;

public class SiteSecurity {

  public RoleStore getRoleStore() {
    return new RoleStore();
  }
}
