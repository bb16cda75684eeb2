/*
 * Stand-in for the REST client library's connector holder, set by the context listener.
 */
package com.esri.client;

public class AGSConnectorFactory {

  private static volatile AGSConnector connector;

  public static void setConnector(AGSConnector c) {
    connector = c;
  }

  public static AGSConnector getConnector() {
    return connector;
  }

  private AGSConnectorFactory() {
  }
}
