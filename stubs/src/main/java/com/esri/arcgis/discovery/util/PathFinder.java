/*
 * Stand-in for the site's folder finder: every folder lies under the site's work folder and is
 * created when asked for.
 */
package com.esri.arcgis.discovery.util;

import java.io.File;

import com.esri.arcgis.discovery.admin.SiteManager;

public class PathFinder {

  public static String getDefaultLogHomeDir() {
    return dir("logs");
  }

  /** The configuration folder (the flag of the original call changes nothing here). */
  public static String getEtcDir(boolean flag) {
    return dir("etc");
  }

  public static String getDefaultStatsDir() {
    return dir("stats");
  }

  /** The web server's home folder (the flag of the original call changes nothing here). */
  public static String getWebServerHomeDir(boolean flag) {
    return dir("webserver");
  }

  /** The folder holding one folder per interceptor (config.json and jars). */
  public static String getEnterpriseInterceptorDir() {
    return dir("interceptors");
  }

  private static String dir(String name) {
    File dir = new File(SiteManager.getInstance().workDir(), name);
    dir.mkdirs();
    return dir.getAbsolutePath();
  }
}
