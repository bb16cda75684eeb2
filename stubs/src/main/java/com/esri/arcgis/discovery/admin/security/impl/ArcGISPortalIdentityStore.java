/*
 * Stand-in for the user store of a server federated with a portal: it knows the portal's token
 * service and owning system URLs (from the site's security.portal).
 */
package com.esri.arcgis.discovery.admin.security.impl;

import com.esri.arcgis.discovery.admin.security.UserStore;

public class ArcGISPortalIdentityStore extends UserStore {

  private final String tokenServiceUrl;
  private final String owningSystemUrl;

  public ArcGISPortalIdentityStore(String tokenServiceUrl, String owningSystemUrl) {
    this.tokenServiceUrl = tokenServiceUrl;
    this.owningSystemUrl = owningSystemUrl;
  }

  public String getTokenServiceUrl() {
    return tokenServiceUrl;
  }

  public String getOwningSystemUrl() {
    return owningSystemUrl;
  }
}
