/*
 * Stand-in for the REST client library's settings holder: the client settings and the help
 * links the context listener loads.
 */
package com.esri.client;

public class ClientFactory {

  private static volatile ClientProperties clientProperties = new ClientProperties();
  private static volatile ClientProperties helpLinkProperties = new ClientProperties();

  public static void setClientProperties(ClientProperties properties) {
    clientProperties = properties;
  }

  public static ClientProperties getClientProperties() {
    return clientProperties;
  }

  public static void setHelpLinkProperties(ClientProperties properties) {
    helpLinkProperties = properties;
  }

  public static ClientProperties getHelpLinkProperties() {
    return helpLinkProperties;
  }

  private ClientFactory() {
  }
}
