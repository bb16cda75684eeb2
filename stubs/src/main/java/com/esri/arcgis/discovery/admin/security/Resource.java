/*
 * Stand-in for a secured resource of the site: a service named by folder, name and type.
 */
package com.esri.arcgis.discovery.admin.security;

public class Resource {

  private final String folder;
  private final String service;
  private final String type;

  /** The root folder is null, "" or "/"; the name may carry its folder ("folder/name"). */
  public Resource(String folder, String service, String type) {
    this.folder = folder;
    this.service = service;
    this.type = type;
  }

  public String getFolder() {
    return folder;
  }

  public String getService() {
    return service;
  }

  public String getType() {
    return type;
  }

  @Override
  public String toString() {
    return (folder == null || folder.isEmpty() || folder.equals("/") || service.contains("/")
        ? "" : folder + "/") + service + "." + type;
  }
}
