/*
 * Stand-in for the REST client library's image service client: the service the admin image
 * pages are about.
 */
package com.esri.client.imageserver;

public class ImageServiceClient {

  private final String serviceName;

  /** serviceName: "folder/name", or "name" at the root. */
  public ImageServiceClient(String serviceName) {
    this.serviceName = serviceName;
  }

  public String getServiceName() {
    return serviceName;
  }
}
