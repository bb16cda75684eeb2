/*
 * Stand-in for the site's logger factory: the REST log (<logs>/rest.log), the admin log
 * (<logs>/admin.log, audit entries included) and per service a statistics log
 * (<stats>/<folder_name.Type>.log) beside the service log (<logs>/services.log).
 */
package com.esri.arcgis.discovery.logging;

import java.io.File;

public class LoggerFactory {

  public static Logger getRestLogger(String logDir, String etcDir, String statsDir) {
    return new Logger(new File(logDir, "rest.log"), new File(statsDir, "rest.log"));
  }

  public static Logger getAdminLogger(String logDir, String etcDir, String statsDir) {
    return new Logger(new File(logDir, "admin.log"), new File(statsDir, "admin.log"));
  }

  public static Logger getLogger(String fqsn, String logDir, String etcDir, String statsDir) {
    return new Logger(new File(logDir, "services.log"), new File(statsDir, fqsn.replace('/', '_') + ".log"));
  }
}
