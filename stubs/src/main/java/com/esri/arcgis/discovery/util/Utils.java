/*
 * Stand-in for the site's general helpers.
 */
package com.esri.arcgis.discovery.util;

public class Utils {

  public static boolean isNullOrEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
