/*
 * Stand-in for the REST framework's server-directory handler: serves the files of the named
 * directories registered here at /rest/directories/<name>/<path>. A relative directory path is
 * resolved against the site's work dir; paths leaving the directory are refused.
 */
package com.esri.rf.util;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.rf.HttpException;
import com.esri.rf.RHandler;
import com.esri.rf.RRequest;
import com.esri.rf.TileHandler;

import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DirectoryFileHandler implements RHandler {

  private static final Map<String, NamedDirectory> directories = new ConcurrentHashMap<>();

  private static class NamedDirectory {
    final File path;
    final String type;
    final boolean listable;

    NamedDirectory(File path, String type, boolean listable) {
      this.path = path;
      this.type = type;
      this.listable = listable;
    }
  }

  public static void clearDirectoryMappings() {
    directories.clear();
  }

  /** Maps /rest/directories/<name> to the path; a listable directory answers its file names as JSON. */
  public static void addNamedDirectory(String name, String path, String type, boolean listable) {
    directories.put(name.toLowerCase(), new NamedDirectory(SiteManager.getInstance().resolve(path), type, listable));
  }

  @Override
  public void service(RRequest rreq) throws IOException {
    List<String> tokens = rreq.getTokens();
    NamedDirectory dir = tokens.size() < 2 ? null : directories.get(tokens.get(1).toLowerCase());
    if (dir == null) {
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "Directory not found");
    }
    File base = dir.path.getCanonicalFile();
    File file = new File(base, String.join(File.separator, tokens.subList(2, tokens.size()))).getCanonicalFile();
    if (!file.equals(base) && !file.getPath().startsWith(base.getPath() + File.separator)) {
      throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Access to this resource is not allowed");
    }
    if (!file.exists()) {
      throw new HttpException(HttpServletResponse.SC_NOT_FOUND, "File not found");
    }
    HttpServletResponse res = rreq.getResponse();
    if (file.isDirectory()) {
      if (!dir.listable) {
        throw new HttpException(HttpServletResponse.SC_FORBIDDEN, "Directory listing is not allowed");
      }
      String[] names = file.list();
      Arrays.sort(names);
      rreq.jsonObjectResponse(new JSONObject().put("files", new JSONArray(Arrays.asList(names))));
      return;
    }
    byte[] content = "CACHE".equalsIgnoreCase(dir.type) ? TileHandler.tile(file) : Files.readAllBytes(file.toPath());
    res.setContentType(RUtil.guessContentTypeFromName(file.getName()));
    res.setContentLength(content.length);
    res.getOutputStream().write(content);
  }
}
