/*
 * Stand-in for the factory of the site's configuration store.
 */
package com.esri.arcgis.discovery.admin.store;

import com.esri.arcgis.discovery.admin.SiteManager;

public class ConfigStoreFactory {

  public static ConfigStore getConfigStore() {
    return new ConfigStore(SiteManager.getInstance());
  }
}
