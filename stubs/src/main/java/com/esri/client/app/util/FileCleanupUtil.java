/*
 * Stand-in for the REST client library's temporary file cleanup: at shutdown it deletes the files
 * left in the scratch folder of the site's uploads directory (where multipart uploads land).
 */
package com.esri.client.app.util;

import java.io.File;

import com.esri.arcgis.discovery.admin.SiteManager;

public class FileCleanupUtil {

  public static void shutdown() {
    File uploads = SiteManager.getInstance().uploadsDir();
    File[] files = uploads == null ? null : new File(uploads, "scratch").listFiles();
    for (File f : files == null ? new File[0] : files) {
      if (f.isFile()) {
        f.delete();
      }
    }
  }

  private FileCleanupUtil() {
  }
}
