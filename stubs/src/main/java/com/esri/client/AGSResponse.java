/*
 * Stand-in for the REST client library's operation answer: the bytes and content type an
 * operation writes back, with their JSON form for the HTML views.
 */
package com.esri.client;

import java.nio.charset.StandardCharsets;

import com.esri.arcgis.discovery.json.JSONObject;

public class AGSResponse {

  public static final String JSON_CONTENT_TYPE = "application/json";

  private final byte[] bytes;
  private final String contentType;
  private final JSONObject json;

  private AGSResponse(byte[] bytes, String contentType, JSONObject json) {
    this.bytes = bytes;
    this.contentType = contentType == null ? JSON_CONTENT_TYPE : contentType;
    this.json = json;
  }

  /** A null content type means JSON. */
  public static AGSResponse newInstance(byte[] bytes, String contentType) {
    return new AGSResponse(bytes, contentType, null);
  }

  /** A binary answer together with the JSON it encodes. */
  public static AGSResponse newInstance(byte[] bytes, String contentType, JSONObject json) {
    return new AGSResponse(bytes, contentType, json);
  }

  public byte[] getBytes() {
    return bytes;
  }

  public String getContentType() {
    return contentType;
  }

  /** The answer as JSON: the bytes parsed when they are JSON, else the JSON given with them. */
  public JSONObject toResponseJson() {
    if (json != null) {
      return json;
    }
    if (bytes != null && bytes.length > 0 && contentType.toLowerCase().contains("json")) {
      return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }
    return null;
  }
}
