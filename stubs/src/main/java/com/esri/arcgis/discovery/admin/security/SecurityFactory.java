/*
 * Stand-in for the factory of the site's security objects.
 */
package com.esri.arcgis.discovery.admin.security;

public class SecurityFactory {

  private static final SecurityConfig CONFIG = new SecurityConfig();

  public static SecurityConfig getSecurityConfig() {
    return CONFIG;
  }
}
