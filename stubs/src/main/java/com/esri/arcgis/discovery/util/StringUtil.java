/*
 * Stand-in for the site's string helpers.
 */
package com.esri.arcgis.discovery.util;

import java.util.Locale;

public class StringUtil {

  /** Case mode of normalize: lower case. */
  public static final int LOWER = 1;

  /** The text in the given case mode (locale independent); null stays null. */
  public static String normalize(String text, int mode) {
    if (text == null) {
      return null;
    }
    return mode == LOWER ? text.toLowerCase(Locale.ROOT) : text;
  }

  public static boolean isEmpty(String text) {
    return text == null || text.isEmpty();
  }
}
