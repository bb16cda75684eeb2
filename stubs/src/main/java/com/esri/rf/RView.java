/*
 * Stand-in for the REST framework's view: a JSP with its page title, an optional header JSP, and
 * whether the page links to its own JSON form.
 */
package com.esri.rf;

public class RView {

  private final String jsp;
  private final String title;
  private final boolean defaultJsonUrl;
  private String headerJsp;

  private RView(String jsp, String title, boolean defaultJsonUrl) {
    this.jsp = jsp;
    this.title = title;
    this.defaultJsonUrl = defaultJsonUrl;
  }

  public static String appFilePath(String path) {
    return "/WEB-INF/views/app" + path;
  }

  public static String frameworkFilePath(String path) {
    return "/WEB-INF/views/rf" + path;
  }

  public static RView newInstance(String jsp, String title) {
    return new RView(jsp, title, false);
  }

  /** A view whose page links to the same URL with f=pjson. */
  public static RView newInstanceWithDefaultJsonUrl(String jsp, String title) {
    return new RView(jsp, title, true);
  }

  public RView setHeaderJsp(String headerJsp) {
    this.headerJsp = headerJsp;
    return this;
  }

  public String getJsp() {
    return jsp;
  }

  public String getTitle() {
    return title;
  }

  public String getHeaderJsp() {
    return headerJsp;
  }

  public boolean hasDefaultJsonUrl() {
    return defaultJsonUrl;
  }
}
