/*
 * Stand-in for the site's authentication modes; the site names one in security.authenticationMode.
 */
package com.esri.arcgis.discovery.admin.security;

public enum AuthenticationMode {
  ARCGIS_TOKEN, ARCGIS_PORTAL_TOKEN, WEB_ADAPTOR_AUTHENTICATION
}
