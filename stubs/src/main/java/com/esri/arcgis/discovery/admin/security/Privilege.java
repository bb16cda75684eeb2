/*
 * Stand-in for the site's role privileges, highest first (a role names one in security.roles).
 */
package com.esri.arcgis.discovery.admin.security;

public enum Privilege {
  ADMINISTER, PUBLISH, ACCESS;

  /** The privilege as a user reads it, e.g. "administer". */
  public String userFriendString() {
    return name().toLowerCase();
  }
}
