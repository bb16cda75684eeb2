/*
 * Stand-in for the REST client library's temporary file cleanup: at shutdown it deletes the files
 * left in the scratch folder of the site's uploads directory (where multipart uploads land).
 */
package com.esri.client.app.util;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

import com.esri.arcgis.discovery.admin.SiteManager;

public class FileCleanupUtil {

  public static void shutdown() {
    SiteManager site = SiteManager.getInstance();
    JSONArray directories = site.site().optJSONArray("directories");
    for (int i = 0; directories != null && i < directories.length(); i++) {
      JSONObject dir = directories.getJSONObject(i);
      if ("UPLOADS".equals(dir.optString("type"))) {
        File[] files = new File(new File(site.workDir(), dir.optString("path")), "scratch").listFiles();
        for (File f : files == null ? new File[0] : files) {
          if (f.isFile()) {
            f.delete();
          }
        }
      }
    }
  }

  private FileCleanupUtil() {
  }
}
