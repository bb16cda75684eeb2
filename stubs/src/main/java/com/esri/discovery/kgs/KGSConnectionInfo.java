/*
 * Stand-in for the connector's knowledge graph helpers: the calling user as the engine sees it.
 */
package com.esri.discovery.kgs;

import com.esri.arcgis.discovery.admin.client.AdminClient;
import com.esri.arcgis.discovery.admin.client.AdminClientException;
import com.esri.client.ags.AGSInput;
import com.esri.kgs.core.rest.resources.PortalUserInfo;

public class KGSConnectionInfo {

  /** The input's user and privileges, with the server's RestURL read through the admin client. */
  public static PortalUserInfo createPortalUserInfo(AGSInput input) throws AdminClientException {
    String restUrl = new AdminClient().getServerEnvironmentProperties().get("RestURL");
    return new PortalUserInfo(input.getUserName(), input.getEnvProperties().get("privileges"), restUrl);
  }

  private KGSConnectionInfo() {
  }
}
