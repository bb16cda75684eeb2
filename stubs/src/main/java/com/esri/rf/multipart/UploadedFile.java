/*
 * Stand-in for the REST framework's uploaded file: a file part of a multipart request, saved in
 * the uploads directory.
 */
package com.esri.rf.multipart;

public class UploadedFile {

  private final String clientFileName;
  private final String description;
  private final String uploadedFilePath;

  public UploadedFile(String clientFileName, String description, String uploadedFilePath) {
    this.clientFileName = clientFileName;
    this.description = description;
    this.uploadedFilePath = uploadedFilePath;
  }

  public String getClientFileName() {
    return clientFileName;
  }

  public String getDescription() {
    return description;
  }

  public String getUploadedFilePath() {
    return uploadedFilePath;
  }
}
