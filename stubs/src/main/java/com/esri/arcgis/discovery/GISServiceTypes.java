/*
 * Stand-in for the service types the server knows.
 */
package com.esri.arcgis.discovery;

public enum GISServiceTypes {
  MapServer, FeatureServer, ImageServer, SceneServer, KnowledgeGraphServer, GPServer, GeometryServer,
  GeocodeServer, VectorTileServer, UtilityNetworkServer, ParcelFabricServer, NetworkDiagramServer
}
