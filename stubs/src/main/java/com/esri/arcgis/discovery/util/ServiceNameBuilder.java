/*
 * Stand-in for the site's service name builder: "folder/name.Type", without a folder part at
 * the root (null, "" or "/") or when the name already carries its folder ("folder/name").
 */
package com.esri.arcgis.discovery.util;

public class ServiceNameBuilder {

  public static String buildFQServiceNameKey(String folder, String service, String type) {
    boolean root = folder == null || folder.isEmpty() || "/".equals(folder) || service.contains("/");
    return (root ? "" : folder + "/") + service + "." + type;
  }

  public static String buildClassicFQServiceName(String folder, String service, String type) {
    return buildFQServiceNameKey(folder, service, type);
  }
}
