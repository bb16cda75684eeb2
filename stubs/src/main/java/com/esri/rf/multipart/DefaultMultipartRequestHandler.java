/*
 * Stand-in for the REST framework's multipart handler: saves the file parts of a multipart request
 * in the registered uploads directory and keeps them in request attribute "uploadedFiles"
 * (a List of UploadedFile). The servlet needs a multipart-config for the parts to be read.
 */
package com.esri.rf.multipart;

import com.esri.arcgis.discovery.admin.SiteManager;
import com.esri.rf.RRequest;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.Part;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DefaultMultipartRequestHandler {

  private static volatile File uploadsDirectory;

  /** A relative path is taken under the site's work dir. */
  public static void registerUploadsDirectory(String path) {
    uploadsDirectory = SiteManager.getInstance().resolve(path);
  }

  public List<UploadedFile> handle(RRequest rreq) throws IOException, ServletException {
    List<UploadedFile> files = new ArrayList<>();
    File dir = uploadsDirectory;
    Collection<Part> parts;
    try {
      parts = rreq.getRequest().getParts();
    } catch (IllegalStateException noMultipartConfig) {
      return files;
    }
    for (Part part : parts) {
      String name = part.getSubmittedFileName();
      if (name == null || dir == null) {
        continue;
      }
      dir.mkdirs();
      File saved = File.createTempFile("upload", ".part", dir);
      try (InputStream in = part.getInputStream()) {
        Files.copy(in, saved.toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
      files.add(new UploadedFile(name, rreq.param("description"), saved.getPath()));
    }
    rreq.set("uploadedFiles", files);
    return files;
  }
}
