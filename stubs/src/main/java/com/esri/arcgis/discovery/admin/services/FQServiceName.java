/*
 * Stand-in for a fully qualified service name: folder ("/" = root), name and type. The name
 * may carry its folder ("folder/name").
 */
package com.esri.arcgis.discovery.admin.services;

public class FQServiceName {

  private final String folder;
  private final String service;
  private final String type;

  public FQServiceName(String folder, String service, String type) {
    this.folder = folder;
    this.service = service;
    this.type = type;
  }

  public String getFolder() {
    return folder;
  }

  public String getServiceName() {
    return service;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    boolean root = folder == null || folder.isEmpty() || "/".equals(folder) || service.contains("/");
    return (root ? "" : folder + "/") + service + "." + type;
  }
}
