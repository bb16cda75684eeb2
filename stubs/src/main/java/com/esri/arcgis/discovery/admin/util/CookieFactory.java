/*
 * Stand-in for the site's cookie factory: new cookies are http-only; callers set path and age.
 */
package com.esri.arcgis.discovery.admin.util;

import com.esri.arcgis.discovery.admin.AdminException;

import jakarta.servlet.http.Cookie;

public class CookieFactory {

  public static Cookie createNewCookie(String name, String value) throws AdminException {
    try {
      Cookie cookie = new Cookie(name, value);
      cookie.setHttpOnly(true);
      return cookie;
    } catch (IllegalArgumentException e) {
      throw new AdminException("Invalid cookie name '" + name + "'.", e);
    }
  }
}
