/*
 * Stand-in for the REST client library's handler access of a (non-SDS) feature service object.
 */
package com.esri.client.featureserver;

public interface ServiceHandlers {

  AdminFeatureLayerHandler getAdminFeatureLayerHandler();

  AdminFeatureServiceHandler getAdminFeatureServiceHandler();
}
