/*
 * Stand-in for the site's interceptor logger: appends an interceptor's messages, one line each
 * with a timestamp, to logs/interceptors.log under the site's work folder.
 */
package com.esri.arcgis.discovery.admin.interceptor;

import com.esri.arcgis.discovery.admin.SiteManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.Instant;

public class ServerInterceptorLogger {

  public void log(String message) {
    File file = new File(SiteManager.getInstance().workDir(), "logs/interceptors.log");
    String line = Instant.now() + " " + message + System.lineSeparator();
    synchronized (ServerInterceptorLogger.class) {
      try {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8),
            StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      } catch (IOException e) {
        throw new IllegalStateException("Cannot write " + file, e);
      }
    }
  }
}
