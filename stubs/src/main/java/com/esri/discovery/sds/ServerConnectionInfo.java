/*
 * Stand-in for the connector's description of how a service engine reaches the server: the
 * publishing tools URL, the user, the portal flag and the REST base URL of the request.
 */
package com.esri.discovery.sds;

import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.client.ags.AGSInput;

public class ServerConnectionInfo {

  private final AGSInput input;
  private final String toolService;

  public ServerConnectionInfo(AGSInput input, String toolService) {
    this.input = input;
    this.toolService = toolService;
  }

  /** The REST base URL + "/services" + the tool service, e.g. ".../rest/services/System/X/GPServer". */
  public String getGpServerUrl() {
    return input.getBaseUrl() + "/services" + toolService;
  }

  public String getUserName() {
    return input.getUserName();
  }

  /** True when the site's security works with portal tokens (the server is federated). */
  public boolean isPortal() {
    JSONObject security = SiteManager.getInstance().site().optJSONObject("security");
    return security != null && "ARCGIS_PORTAL_TOKEN".equals(security.optString("authenticationMode"));
  }

  public String getBaseUrl() {
    return input.getBaseUrl();
  }
}
