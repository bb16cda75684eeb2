/*
 * Stand-in for a data provider's description: its connection properties.
 */
package com.esri.arcgis.discovery.servicelib.type;

import java.util.Map;

public class ProviderInfo {

  private final Map<String, String> properties;

  public ProviderInfo(Map<String, String> properties) {
    this.properties = properties;
  }

  public Map<String, String> getProperties() {
    return properties;
  }
}
