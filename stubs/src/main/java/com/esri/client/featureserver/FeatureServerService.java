/*
 * Part of the REST client library stand-in: the connector's service object for a FeatureServer,
 * which hands out the admin handlers of the non-SDS path.
 */
package com.esri.client.featureserver;

import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.client.AGSService;

public class FeatureServerService extends AGSService implements ServiceHandlers {

  public FeatureServerService(JSONObject config) {
    super(config);
  }

  @Override
  public AdminFeatureLayerHandler getAdminFeatureLayerHandler() {
    return new AdminFeatureLayerHandler();
  }

  @Override
  public AdminFeatureServiceHandler getAdminFeatureServiceHandler() {
    return new AdminFeatureServiceHandler();
  }
}
