/*
 * Stand-in for the connector library's unchecked error.
 */
package com.esri.discovery;

public class DiscoveryException extends RuntimeException {

  public DiscoveryException(String message) {
    super(message);
  }

  public DiscoveryException(String message, Throwable cause) {
    super(message, cause);
  }
}
