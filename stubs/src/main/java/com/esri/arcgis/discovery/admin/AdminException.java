/*
 * Stand-in for the site administration's checked exception; it may carry the log code that
 * describes the failure.
 */
package com.esri.arcgis.discovery.admin;

import com.esri.arcgis.discovery.logging.LogCode;

public class AdminException extends Exception {

  private final LogCode code;

  public AdminException(String message) {
    this(message, null);
  }

  public AdminException(String message, Throwable cause) {
    super(message, cause);
    this.code = null;
  }

  public AdminException(LogCode code, Throwable cause) {
    super(code.message(), cause);
    this.code = code;
  }

  /** The log code, or null when the exception was made from a plain message. */
  public LogCode getCode() {
    return code;
  }
}
