/*
 * Stand-in for the connector library's settings: the versions the server reports.
 */
package com.esri.discovery;

public class DiscoveryConnectorProperties {

  private final double currentVersion;
  private final String currentFullVersion;

  private DiscoveryConnectorProperties(double currentVersion, String currentFullVersion) {
    this.currentVersion = currentVersion;
    this.currentFullVersion = currentFullVersion;
  }

  public double getCurrentVersion() {
    return currentVersion;
  }

  public String getCurrentFullVersion() {
    return currentFullVersion;
  }

  public static class Builder {

    private double currentVersion;
    private String currentFullVersion;

    public Builder currentVersion(double version) {
      currentVersion = version;
      return this;
    }

    public Builder currentFullVersion(String version) {
      currentFullVersion = version;
      return this;
    }

    public DiscoveryConnectorProperties build() {
      return new DiscoveryConnectorProperties(currentVersion, currentFullVersion);
    }
  }
}
