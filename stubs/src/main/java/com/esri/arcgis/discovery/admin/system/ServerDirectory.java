/*
 * Stand-in for a server directory of the site: its name, type and absolute path.
 */
package com.esri.arcgis.discovery.admin.system;

public class ServerDirectory {

  private final String name;
  private final ServerDirectoryType type;
  private final String path;

  public ServerDirectory(String name, ServerDirectoryType type, String path) {
    this.name = name;
    this.type = type;
    this.path = path;
  }

  public String getName() {
    return name;
  }

  public ServerDirectoryType getDirectoryType() {
    return type;
  }

  public String getDirectoryPath() {
    return path;
  }
}
