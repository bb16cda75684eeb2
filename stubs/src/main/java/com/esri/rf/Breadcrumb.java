/*
 * Stand-in for the REST framework's breadcrumb: one link (name and URL) of the trail an HTML page
 * shows above its content.
 */
package com.esri.rf;

public class Breadcrumb {

  private final String url;
  private String name;

  public Breadcrumb(String url, String name) {
    this.url = url;
    this.name = name;
  }

  public String getUrl() {
    return url;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
