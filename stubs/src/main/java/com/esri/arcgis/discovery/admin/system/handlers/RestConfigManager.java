/*
 * Stand-in for the site's REST configuration manager: clears what the REST cache holds for a
 * service.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;

public class RestConfigManager {

  /** Removes every cache entry whose key holds the service's key ("folder/name.Type"). */
  public static void clearRestCache(String folder, String service, String type) throws AdminException {
    if (service == null || service.isEmpty() || type == null || type.isEmpty()) {
      throw new AdminException("A service name and type are needed to clear its REST cache");
    }
    Cache cache = CacheFactory.getCache();
    if (cache != null) {
      cache.clearAllWith(ServiceNameBuilder.buildFQServiceNameKey(folder, service, type));
    }
  }
}
