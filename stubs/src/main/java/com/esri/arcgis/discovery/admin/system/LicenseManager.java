/*
 * Stand-in for the site's licence manager. The stand-in site holds no licence, so the licence
 * check stays in force and always fails.
 */
package com.esri.arcgis.discovery.admin.system;

public class LicenseManager {

  public boolean isLicensed() {
    return false;
  }
}
