/*
 * Stand-in for the knowledge graph engine's view of the calling user: name, privileges (as
 * ClientAppUtil puts them in the request's properties) and the server's REST URL.
 */
package com.esri.kgs.core.rest.resources;

public class PortalUserInfo {

  private final String userName;
  private final String privileges;
  private final String restUrl;

  public PortalUserInfo(String userName, String privileges, String restUrl) {
    this.userName = userName;
    this.privileges = privileges;
    this.restUrl = restUrl;
  }

  /** The user, or null for an anonymous caller. */
  public String getUserName() {
    return userName;
  }

  /**
   * Whether the caller may change a service: a named user needs the owner role or the administer
   * privilege among its privileges; an anonymous caller (the site checks no users) may.
   */
  public boolean mayChangeService() {
    java.util.List<String> list = java.util.Arrays.asList(String.valueOf(privileges).split(","));
    return userName == null || list.contains("owner") || list.contains("ADMINISTER");
  }

  /** e.g. "publisher [PUBLISH,owner] at http://host:6080/arcgis/rest". */
  @Override
  public String toString() {
    return (userName == null ? "anonymous" : userName) + " [" + (privileges == null ? "" : privileges) + "] at " + restUrl;
  }
}
