/*
 * Stand-in for the client facts that travel with a token to the site's admin authentication.
 */
package com.esri.arcgis.discovery.admin.security;

public class RequestParams {

  private String referer;
  private String xForwardedFor;
  private String remoteIPAddr;

  public void setReferer(String referer) {
    this.referer = referer;
  }

  public void setxForwardedFor(String xForwardedFor) {
    this.xForwardedFor = xForwardedFor;
  }

  public void setRemoteIPAddr(String remoteIPAddr) {
    this.remoteIPAddr = remoteIPAddr;
  }
}
