/*
 * Stand-in for the site's REST configuration manager: clears what the REST cache holds for a
 * service.
 */
package com.esri.arcgis.discovery.admin.system.handlers;

import com.esri.arcgis.discovery.admin.AdminException;
import com.esri.client.cache.Cache;
import com.esri.client.cache.CacheFactory;
import com.esri.rf.util.RUtil;

public class RestConfigManager {

  /** Removes the service's cache entries: its REST answers and its cached service object. */
  public static void clearRestCache(String folder, String service, String type) throws AdminException {
    if (service == null || service.isEmpty() || type == null || type.isEmpty()) {
      throw new AdminException("A service name and type are needed to clear its REST cache");
    }
    Cache cache = CacheFactory.getCache();
    if (cache != null) {
      cache.clear(RUtil.getCacheKey(folder, service, type));
      cache.clear(RUtil.getServiceCacheKey(folder, service, type));
    }
  }
}
