/*
 * Stand-in for the admin client's checked exception.
 */
package com.esri.arcgis.discovery.admin.client;

public class AdminClientException extends Exception {

  public AdminClientException(String message) {
    super(message);
  }

  public AdminClientException(String message, Throwable cause) {
    super(message, cause);
  }
}
