/*
 * Stand-in for the web security manager's checked exception: an HTTP status code and a message.
 */
package com.esri.arcgis.discovery.security.manager;

public class WebSecurityManagerException extends Exception {

  private final int errorCode;

  public WebSecurityManagerException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public WebSecurityManagerException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
