/*
 * Stand-in for the REST framework's response formats: the values of the request's "f" parameter.
 */
package com.esri.rf;

public enum RFormat {
  JSON, HTML, IMAGE, PBF, JSAPI, LAYER, GEOJSON;

  /**
   * The format an f value names, case ignored ("pjson" is JSON, "lyr" is LAYER); HTML when the
   * value is absent or blank; null for an unknown name.
   */
  public static RFormat fromName(String f) {
    if (f == null || f.trim().isEmpty()) {
      return HTML;
    }
    String name = f.trim().toLowerCase();
    switch (name) {
      case "pjson":
        return JSON;
      case "lyr":
        return LAYER;
      default:
        for (RFormat format : values()) {
          if (format.name().equalsIgnoreCase(name)) {
            return format;
          }
        }
        return null;
    }
  }
}
