/*
 * Stand-in for the site security's checked exception: a security store could not answer.
 */
package com.esri.arcgis.discovery.admin.security;

public class AGSSecurityException extends Exception {

  public AGSSecurityException(String message) {
    super(message);
  }
}
