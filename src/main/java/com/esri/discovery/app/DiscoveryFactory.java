package com.esri.discovery.app;

import com.esri.discovery.DiscoveryAGSConnector;

/**
 * Holds the connector that the context listener builds, for the handlers, the parser and the
 * pre-handlers of this application.
 */
public class DiscoveryFactory {

  private static DiscoveryAGSConnector connector = null;

  public static void setConnector(DiscoveryAGSConnector discoveryConnector) {
    connector = discoveryConnector;
  }

  public static DiscoveryAGSConnector getConnector() {
    return connector;
  }

  /**
   * Releases the connector when the application stops.
   */
  public static void close() {
    connector = null;
  }

  private DiscoveryFactory() {
  }
}
