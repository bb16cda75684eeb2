/*
 * Stand-in for a service's item info: the "itemInfo" JSON of its site entry (title, tags,
 * thumbnail, ...) and the files kept in the service's item info folder.
 */
package com.esri.arcgis.discovery.admin.services.iteminfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import com.esri.arcgis.discovery.json.JSONObject;

public class ServiceItemInfo {

  private final JSONObject json;
  private final File dir;

  public ServiceItemInfo(String json, File dir) {
    this.json = new JSONObject(json);
    this.dir = dir;
  }

  public JSONObject toJSON() {
    return new JSONObject(json.toString());
  }

  /** The thumbnail file's name (the last part of "thumbnail"), or null. */
  public String getThumbnailFilename() {
    String path = json.optString("thumbnail", null);
    return path == null ? null : new File(path).getName();
  }

  /** The thumbnail's content, or null when the item info names none or its file is missing. */
  public InputStream getThumbNailData() throws FileNotFoundException {
    String path = json.optString("thumbnail", null);
    if (path == null || !new File(dir, path).isFile()) {
      return null;
    }
    return new FileInputStream(new File(dir, path));
  }

  /** A file of the item info folder. */
  public static class UploadContent {

    private final File file;
    private InputStream stream;

    public UploadContent(File file) {
      this.file = file;
    }

    /** The file's content; every call hands back the same stream. */
    public synchronized InputStream getContentStream() throws FileNotFoundException {
      if (stream == null) {
        stream = new FileInputStream(file);
      }
      return stream;
    }

    public String getFilename() {
      return file.getName();
    }
  }
}
