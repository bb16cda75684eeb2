/*
 * Stand-in for the REST client library's service item content (thumbnail, metadata): a stream
 * with its file name, content type and size (0 when unknown).
 */
package com.esri.client.services;

import java.io.InputStream;

public class ServiceInfoData {

  private final InputStream inputStream;
  private final String fileName;
  private final String contentType;
  private final long size;

  public ServiceInfoData(InputStream inputStream, String fileName, String contentType, long size) {
    this.inputStream = inputStream;
    this.fileName = fileName;
    this.contentType = contentType;
    this.size = size;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getFileName() {
    return fileName;
  }

  public String getContentType() {
    return contentType;
  }

  public long getSize() {
    return size;
  }
}
